/*
 * Draws a textured ring segment with OpenGL ES 2. It builds a triangle mesh for the arc from
 * startAngle to endAngle, then renders it in two blended passes. doInit links the shaders, builds
 * the mesh and looks up the shader locations, so it must run before doRender. The setters rebuild
 * the mesh only when a value actually changes. Each vertex packs x, y, a texture coordinate that
 * is 0 on the inner edge and 1 on the outer edge, and an alpha that fades near both ends of the
 * arc.
 */
package rs.lib.gl.effect;

import static android.opengl.GLES20.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.sprite.BaseTexture;
import app.core.sprite.EffectBase;
import app.sprite.ShaderCompiler;

public class ArcEffect extends EffectBase {
    private final BaseTexture texture;
    private float[] vertices;
    private FloatBuffer vertexBuffer;

    private int positionLocation;
    private int colorLocation;
    private int mvMatrixLocation;
    private int program;

    private float radius = 300;
    private float width = 150;
    private float startAngle = -(float) Math.PI;
    private float endAngle = 0;
    /**
     * Angular span in radians over which alpha ramps from 0 up to 1 at each end of the arc.
     */
    private float fadeAngle = 0.17453294f;

    public ArcEffect(BaseTexture texture) {
        this.texture = texture;
    }

    private void createProgramAndUpload() {
        // Passes z and w through as vTex, and shifts x,y by a constant offset before applying the
        // model-view matrix.
        String vertexShaderSource =
                        "attribute vec4 aVertexPosition;"
                        + "varying vec2 vTex;"
                        + "uniform mat4 uMVMatrix;"

                        + "void main(void) {"
                        + "    vTex = aVertexPosition.zw;"
                        + "    gl_Position = uMVMatrix * vec4(aVertexPosition.xy-vec2(0.3,0), 1, 1);"
                        + "}";

        // Samples a single texture row at vTex.x. The opacity is vTex.y times the texture alpha
        // times the uColor alpha, and it blends the texture colour over uColor.
        String fragmentShaderSource =
                        "precision mediump float;"
                                + "varying vec2 vTex;"
                                + "uniform sampler2D uTexture;"
                                + "uniform vec4 uColor;"

                        + "void main(void) {"
                        + "vec4 Color = texture2D(uTexture, vec2( vTex.x, 0 ));"
                        + "float Opacity = vTex.y * Color.a * uColor.a;"
                        + "gl_FragColor = vec4( Color.rgb * Opacity + uColor.rgb * (1.0-Opacity), 1.0 );"
                        + "}";
        int vertexShader = ShaderCompiler.compileShader(vertexShaderSource, GL_VERTEX_SHADER);
        int fragmentShader = ShaderCompiler.compileShader(fragmentShaderSource, GL_FRAGMENT_SHADER);

        // link shaders to a program
        program = glCreateProgram();
        glAttachShader(program, vertexShader);
        glAttachShader(program, fragmentShader);
        // The shader handles are attached before linking. The uniform and attribute lookups in
        // doInit depend on this program being linked.
        glLinkProgram(program);
    }

    private void updateVertices() {

        // width is the full thickness of the band, split evenly around radius.
        float innerRadius = radius - width * 0.5f;
        float outerRadius = radius + width * 0.5f;

        // Each segment spans at most angleInterval radians. numIntervals is rounded up so that a
        // shorter last segment ends exactly at endAngle. Example: a span of 0.2 gives 2.29, which
        // becomes 3 segments.
        float angleInterval = 0.08726647f;
        float totalAngle = endAngle - startAngle;
        float numIntervals_ = totalAngle / angleInterval;
        int numIntervals = (int) numIntervals_;
        if( numIntervals != numIntervals_ ) numIntervals++;


        {
            // If endAngle does not exceed startAngle, numIntervals is 0 or negative; either yields
            // an empty buffer and nothing is drawn.
            vertices = new float[6 * 4 * Math.max(0, numIntervals)];

            int i = 0;
            float angle0 = startAngle;
            for( int k = 0; k < numIntervals; k++ ) {
                // min() trims the final segment so it never overshoots endAngle.
                float angle1 = Math.min( angle0 + angleInterval, endAngle );

                float x1 = (float)Math.cos( angle0 );
                float y1 = (float)Math.sin( angle0 );
                float x2 = (float)Math.cos( angle1 );
                float y2 = (float)Math.sin( angle1 );

                // alpha fades out near both ends of the arc
                float a1 = 1;
                float a2 = 1;
                if( fadeAngle != 0 ) {
                    // Alpha is the smaller of two linear ramps, one from each end. It is 0 at the
                    // end and reaches 1 at fadeAngle away. Example: fadeAngle 0.17 and angle0
                    // 0.085 past startAngle give a1 0.5.
                    a1 = Math.min( (angle0 - startAngle) <= fadeAngle ? (angle0 - startAngle) / fadeAngle : 1,
                            (endAngle - angle0) <= fadeAngle ? (endAngle - angle0) / fadeAngle : 1 );
                    a2 = Math.min( (angle1 - startAngle) <= fadeAngle ? (angle1 - startAngle) / fadeAngle : 1,
                            (endAngle - angle1) <= fadeAngle ? (endAngle - angle1) / fadeAngle : 1 );
                }

                // Each segment is two triangles, six vertices of four floats each, which matches
                // the 6 * 4 per interval in the array size. The triangles are (inner1, outer1,
                // outer2) and (inner1, outer2, inner2).
                vertices[i + 0] = x1 * innerRadius;
                vertices[i + 1] = y1 * innerRadius;
                vertices[i + 2] = 0;
                vertices[i + 3] = a1;
                i += 4;

                vertices[i + 0] = x1 * outerRadius;
                vertices[i + 1] = y1 * outerRadius;
                vertices[i + 2] = 1;
                vertices[i + 3] = a1;
                i += 4;

                vertices[i + 0] = x2 * outerRadius;
                vertices[i + 1] = y2 * outerRadius;
                vertices[i + 2] = 1;
                vertices[i + 3] = a2;
                i += 4;

                vertices[i + 0] = x1 * innerRadius;
                vertices[i + 1] = y1 * innerRadius;
                vertices[i + 2] = 0;
                vertices[i + 3] = a1;
                i += 4;

                vertices[i + 0] = x2 * outerRadius;
                vertices[i + 1] = y2 * outerRadius;
                vertices[i + 2] = 1;
                vertices[i + 3] = a2;
                i += 4;

                vertices[i + 0] = x2 * innerRadius;
                vertices[i + 1] = y2 * innerRadius;
                vertices[i + 2] = 0;
                vertices[i + 3] = a2;
                i += 4;

                angle0 = angle1;
            }

            // The direct buffer is in native byte order with 4 bytes per float, as
            // glVertexAttribPointer expects. Its position is reset to 0 so that reading starts at
            // the first vertex.
            ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4)
                            .order(ByteOrder.nativeOrder());
            vertexBuffer = vbb.asFloatBuffer();
            vertexBuffer.put(vertices);
            vertexBuffer.position(0);
        }
    }

    public void setRadius( float radius ) {
        // The exact equality check skips rebuilding the mesh when the radius is unchanged.
        if( this.radius == radius )
            return;
        this.radius = radius;
        updateVertices();
    }

    @Override
    public void doInit() {
        // The program must exist before its locations are queried, so this order is required.
        createProgramAndUpload();
        updateVertices();
        mvMatrixLocation = glGetUniformLocation(program, "uMVMatrix");
        positionLocation = glGetAttribLocation(program, "aVertexPosition");
        colorLocation = glGetUniformLocation( program, "uColor" );
    }

    @Override
    public void doRender(float[] mvmx) {
        // Uses texture unit 2, which matches the uTexture sampler value set below. Nothing is
        // drawn if the texture cannot be bound.
        if( !bindBaseTexture( texture, 2 ) )
            return;
        
        // Stays null until doInit has built the mesh.
        if( vertexBuffer == null )
            return;

        glUseProgram(program);
        glUniform1i(glGetUniformLocation(program, "uTexture"), 2);

        glUniformMatrix4fv(mvMatrixLocation, 1, false, mvmx, 0);

        glEnable(GL_BLEND);
        glEnableVertexAttribArray(positionLocation);
        // The stride is 16 bytes: all four floats of a vertex feed the vec4 attribute.
        glVertexAttribPointer(positionLocation, 4, GL_FLOAT, false, 4 * 4, vertexBuffer.position(0));

        requestColorTransform();

        // First pass: a white uColor with 40% of the effect alpha.
        float alpha = myAlpha * 0.4f;
        glUniform4f(colorLocation, 1, 1, 1, alpha);

        // The destination factor is zero, so the framebuffer is multiplied by the fragment colour.
        // This darkens it toward the texture colour where opacity is high.
        glBlendFunc(GL_DST_COLOR, 0); // multiply
        // The vertex count is the number of floats divided by four per vertex.
        glDrawArrays(GL_TRIANGLES, 0, vertexBuffer.capacity() / 4);

        alpha = myAlpha * 0.5f;
        glUniform4f(colorLocation, 0, 0, 0, alpha);
        // Second pass adds the fragment colour. With a black uColor, the result is the texture
        // colour scaled by opacity, which brightens the arc.
        glBlendFunc(GL_ONE, GL_ONE);
        glDrawArrays(GL_TRIANGLES, 0, vertexBuffer.capacity() / 4);

        glDisableVertexAttribArray(positionLocation);
    }

    public void setWidth( float width ) {
        if( this.width == width )
            return;
        this.width = width;
        updateVertices();
    }

    /**
     * Both angles are set before a single mesh rebuild. If endAngle is not above startAngle, the
     * mesh comes out empty.
     */
    public void setAngles( float startAngle, float endAngle ) {
        if( this.startAngle == startAngle && this.endAngle == endAngle )
            return;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        updateVertices();
    }
}

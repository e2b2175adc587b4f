/*
 * Sways every child of a palm whose name starts with leaf: each timer tick advances each leaf's
 * phase by the wind speed and sets its rotation to a sine of that phase. setPlaying starts or
 * stops the timer; stop also unhooks the tick listener.
 */
package village.landscape.parts;

import java.util.ArrayList;

import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import app.event.Event;
import app.event.Listener;
import s.a.i0.time.IdleTimer;

public class LeafSwinger {
	private Listener<Event> tickListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			for (int i = 0; i < LeafSwinger.this.leafInfos.length; i++) {
				LeafSwinger.this.swingLeaf(LeafSwinger.this.leafInfos[i]);
			}
		}
	};
	private float phase = 0.0f;
	private float amplitude = 1.0f;
	private IdleTimer ticker = new IdleTimer(25L);
	private LeafInfo[] leafInfos;

	public LeafSwinger(DisplayContainer palm) {
		this.ticker.getTickSignal().add(this.tickListener);
		int nleafs = palm.getChildren().size();
		ArrayList<LeafInfo> leafrInfos = new ArrayList();
		for (int i = 0; i < nleafs; i++) {
			DisplayObject node = palm.getChildAt(i);
			if (node.name.indexOf("leaf") == 0) {
				LeafInfo leafInfo = new LeafInfo(node);
				// A random start phase keeps leaves from swinging in step.
				leafInfo.angle = (float) Math.round(Math.random() * 360.0d);
				leafrInfos.add(leafInfo);
			}
		}
		this.leafInfos = (LeafInfo[]) leafrInfos.toArray(new LeafInfo[leafrInfos.size()]);
	}

	public void stop() {
		setPlaying(false);
		this.ticker.getTickSignal().remove(this.tickListener);
	}

	public void setPlaying(boolean value) {
		if (value) {
			this.ticker.start();
		} else {
			this.ticker.stop();
		}
	}

	private void swingLeaf(LeafInfo leafInfo) {
		// For wind 10 the phase grows by 2 degrees (in radians) per tick, and peak rotation is
		// 2*amplitude*π/180, about 0.279 for amplitude 8.
		leafInfo.angle += ((double) (this.phase * 0.2f)) * Math.PI / 180.0d;
		leafInfo.node.setRotation((float) (Math.sin((double) leafInfo.angle) * ((double) this.amplitude) * Math.PI / 180.0d * 2.0d));
	}

	public void setWindSpeed(float windSpeed) {
		if (this.phase != windSpeed) {
			this.phase = windSpeed;
			this.amplitude = 0.8f * Math.abs(windSpeed);
			// Below speed 4 the amplitude is pinned to 3.2, the value speed 4 gives, so it never
			// drops lower; a negative speed runs phases backwards.
			if (Math.abs(windSpeed) < 4.0f) {
				this.amplitude = 3.2f;
			}
		}
	}
}

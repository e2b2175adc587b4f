/*
 * Holds the state of a load as one of success, loading or error, together with optional data.
 * Instances are made only through the static factories, each of which sets the state, so the
 * initial -1 is never seen. Only success carries data; error and loading always hold null.
 */
package yo.host.ui.landscape.repository;

public final class Resource<D> {
    private D data;
    private int state = -1;
    private static final int SUCCESS = 0;
    private static final int LOADING = 1;
    private static final int ERROR = 2;

    private Resource(int state, D data, String message) {
        this.state = state;
        this.data = data;
    }

    public static Resource error(String message) {
        return new Resource<>(ERROR, null, message);
    }

    public static Resource loading() {
        return new Resource<>(LOADING, null, null);
    }

    public boolean isError() {
        return this.state == ERROR;
    }

    public boolean isSuccess() {
        return this.state == SUCCESS;
    }

    public boolean isLoading() {
        return this.state == LOADING;
    }

    public static <D> Resource success(D data) {
        return new Resource<>(SUCCESS, data, null);
    }

    public D getData() {
        return this.data;
    }
}

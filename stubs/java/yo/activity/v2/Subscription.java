package yo.activity.v2;

/**
 * Stand-in for a store subscription, which cannot be had here: the product id it was bought as.
 */
public final class Subscription {
    public final String productId;

    public Subscription(String productId) {
        this.productId = productId;
    }
}

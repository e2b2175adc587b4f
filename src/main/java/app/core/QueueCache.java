package app.core;

public class QueueCache extends Cache {
	
	// ============ private properties ============
	private int n = 1;
	
	// ============ constructor ============
	public QueueCache(int value) {
		if (value > 0) this.setCapacity(value);
	}
	
	// ============ public methods ============
	@Override
	public void put(Object key, Object value) {
		// Evict entries until there is room for the new one
		int counter = 100;
		// n is the capacity, at least 1. Eviction happens before insertion, so the size after put
		// never exceeds n unless the guard trips.
		while(!this.containsKey(key) && this.size() >= this.n) {
			counter--;
			// At most 100 evictions are tried; if removeOldest does not shrink the cache, this
			// stops the loop instead of spinning forever.
			if (counter < 0) {
				AppConfig.error("infinite loop in QueueCache");
				break;
			}
			this.removeOldest();
		}
		super.put(key, value);
	}
	
	public void setCapacity(int n) {
		// Values below 1 are rejected and the previous capacity is kept.
		if (n < 1) {
			AppConfig.error("Unexpected n value, n=" + n);
			return;
		}
		this.n = n;
	}

}

package ai.dao.asynchron;

/**
 * <h1>ShingleThreshold</h1><br>
 */
public final class ShingleThreshold {
	
	/** The did. */
	private int did;
	
	/** The count. */
	private int count;
	
	/** The sum total. */
	private double sumTotal;
	
	/** The sum word. */
	private double sumWord;
	
	/** The sum diff squared. */
	private double sumDiffSquared;
	
	/**
	 * Gets the did.
	 *
	 * @return the did
	 */
	public int getDid() {
		return did;
	}
	
	/**
	 * Sets the did.
	 *
	 * @param did the new did
	 */
	public void setDid(int did) {
		this.did = did;
	}
	
	/**
	 * Gets the count.
	 *
	 * @return the count
	 */
	public int getCount() {
		return count;
	}
	
	/**
	 * Sets the count.
	 *
	 * @param count the new count
	 */
	public void setCount(int count) {
		this.count = count;
	}
	
	/**
	 * Gets the sum total.
	 *
	 * @return the sum total
	 */
	public double getSumTotal() {
		return sumTotal;
	}
	
	/**
	 * Sets the sum total.
	 *
	 * @param sumTotal the new sum total
	 */
	public void setSumTotal(double sumTotal) {
		this.sumTotal = sumTotal;
	}
	
	/**
	 * Gets the sum word.
	 *
	 * @return the sum word
	 */
	public double getSumWord() {
		return sumWord;
	}
	
	/**
	 * Sets the sum word.
	 *
	 * @param sumWord the new sum word
	 */
	public void setSumWord(double sumWord) {
		this.sumWord = sumWord;
	}
	
	/**
	 * Gets the sum diff squared.
	 *
	 * @return the sum diff squared
	 */
	public double getSumDiffSquared() {
		return sumDiffSquared;
	}
	
	/**
	 * Sets the sum diff squared.
	 *
	 * @param sumDiffSquared the new sum diff squared
	 */
	public void setSumDiffSquared(double sumDiffSquared) {
		this.sumDiffSquared = sumDiffSquared;
	}
	
	/**
	 * Gets the variance.
	 *
	 * @return the variance
	 */
	public double getVariance() {
		// Population variance, sumDiffSquared / count. For example, 8 over 4 gives 2. It returns 0
		// instead of NaN when count is 0.
		if (count != 0) {
			return sumDiffSquared / count;
		} else {
			return 0;
		}
	}
	
	/**
	 * Gets the stdev.
	 *
	 * @return the stdev
	 */
	public double getStdev() {
		// A variance of 2 gives about 1.414. A negative sumDiffSquared would give NaN.
		return Math.sqrt(getVariance());
	}
	
	/**
	 * Gets the mean.
	 *
	 * @return the mean
	 */
	public double getMean() {
		// The mean uses sumWord, not sumTotal. For example, sumWord 12 over count 4 gives 3, and
		// count 0 gives 0.
		if (count == 0) {
			return 0;
		} else {
			return sumWord / count;
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// All five fields feed the hash, matching equals. The setters make instances mutable, so
		// changing one inside a hash set hides it.
		result = prime * result + count;
		result = prime * result + did;
		long temp;
		temp = Double.doubleToLongBits(sumDiffSquared);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(sumTotal);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(sumWord);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ShingleThreshold other = (ShingleThreshold) obj;
		if (count != other.count) {
			return false;
		}
		if (did != other.did) {
			return false;
		}
		// Doubles are compared by bits, so NaN equals NaN and 0.0 differs from -0.0.
		if (Double.doubleToLongBits(sumDiffSquared) != Double.doubleToLongBits(other.sumDiffSquared)) {
			return false;
		}
		if (Double.doubleToLongBits(sumTotal) != Double.doubleToLongBits(other.sumTotal)) {
			return false;
		}
		if (Double.doubleToLongBits(sumWord) != Double.doubleToLongBits(other.sumWord)) {
			return false;
		}
		return true;
	}
}

/*
 * Holds the amounts to add to one did's sum_total and sum_word, as consumed by
 * ShingleThresholdDao.adjustSums.
 */
package ai.dao.asynchron;

public class ShingleThresholdSumAdjustment {
	private int did;
	private double totalSumAdjustment;
	private double wordSumAdjustment;
	
	public int getDid() {
		return did;
	}
	public void setDid(int did) {
		this.did = did;
	}
	public double getTotalSumAdjustment() {
		return totalSumAdjustment;
	}
	public void setTotalSumAdjustment(double totalSumAdjustment) {
		this.totalSumAdjustment = totalSumAdjustment;
	}
	public double getWordSumAdjustment() {
		return wordSumAdjustment;
	}
	public void setWordSumAdjustment(double wordSumAdjustment) {
		this.wordSumAdjustment = wordSumAdjustment;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + did;
		long temp;
		temp = Double.doubleToLongBits(totalSumAdjustment);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(wordSumAdjustment);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ShingleThresholdSumAdjustment other = (ShingleThresholdSumAdjustment) obj;
		if (did != other.did)
			return false;
		// Compares doubles by bit pattern, so 0.0 and -0.0 are unequal while two NaN values count
		// as equal.
		if (Double.doubleToLongBits(totalSumAdjustment) != Double
				.doubleToLongBits(other.totalSumAdjustment))
			return false;
		if (Double.doubleToLongBits(wordSumAdjustment) != Double
				.doubleToLongBits(other.wordSumAdjustment))
			return false;
		return true;
	}
}

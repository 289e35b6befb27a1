package ai.dao.asynchron;

import java.io.Serializable;

/**
 * <h1>PooledArticle</h1><br>
 */
public class PooledArticle implements Serializable {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -8763293750216765986L;
	
	/** The article. */
	private String article;
	
	/** The tid. */
	private int tid;
	
	/** The source. */
	private String source;
	
	/** The processed. */
	private int processed;
	
	/** The substitutable. */
	private double substitutable;
	
	/** The priority. */
	private int priority;
	
	/**
	 * Instantiates a new pooled article.
	 *
	 * @param article the article
	 */
	public PooledArticle(String article) {
		// Defaults are tid -1 and processed 0. The chained constructors then give substitutable
		// 0.0 and priority 0.
		this(article,-1,0);
	}
	
	/**
	 * Instantiates a new pooled article.
	 *
	 * @param article the article
	 * @param tid the tid
	 * @param processed the processed
	 */
	public PooledArticle(String article, int tid, int processed) {
		this(article,tid,"",processed);
	}
	
	/**
	 * Instantiates a new pooled article.
	 *
	 * @param article the article
	 * @param tid the tid
	 * @param source the source
	 * @param processed the processed
	 */
	public PooledArticle(String article, int tid, String source, int processed) {
		this(article,tid,source,processed,0.0);
	}
	
	/**
	 * Instantiates a new pooled article.
	 *
	 * @param article the article
	 * @param tid the tid
	 * @param source the source
	 * @param processed the processed
	 * @param substitutable the substitutable
	 */
	public PooledArticle(String article, int tid, String source, int processed, double substitutable) {
		this(article,tid,source,processed,substitutable,0);
	}
	
	/**
	 * Instantiates a new pooled article.
	 *
	 * @param article the article
	 * @param tid the tid
	 * @param source the source
	 * @param processed the processed
	 * @param substitutable the substitutable
	 * @param priority the priority
	 */
	public PooledArticle(String article, int tid, String source, int processed, double substitutable, int priority) {
		// Only this constructor assigns fields, and every other constructor delegates here.
		this.article = article;
		this.tid = tid;
		this.source = source;
		this.processed = processed;
		this.substitutable = substitutable;
		this.priority = priority;
	}
	
	/**
	 * Gets the article.
	 *
	 * @return the article
	 */
	public String getArticle() {
		return article;
	}
	
	/**
	 * Gets the tid.
	 *
	 * @return the tid
	 */
	public int getTid() {
		return tid;
	}
	
	/**
	 * Gets the source.
	 *
	 * @return the source
	 */
	public String getSource() {
		return this.source;
	}
	
	/**
	 * Gets the processed.
	 *
	 * @return the processed
	 */
	public int getProcessed() {
		return processed;
	}
	
	/**
	 * Gets the substitutable.
	 *
	 * @return the substitutable
	 */
	public double getSubstitutable() {
		return this.substitutable;
	}
	
	/**
	 * Gets the priority.
	 *
	 * @return the priority
	 */
	public int getPriority() {
		// Priority has no setter, so it is fixed at construction.
		return this.priority;
	}
	
	/**
	 * Sets the source.
	 *
	 * @param source the new source
	 */
	public void setSource(String source) {
		this.source = source;
	}
	
	/**
	 * Sets the processed.
	 *
	 * @param processed the new processed
	 */
	public void setProcessed(int processed) {
		this.processed = processed;
	}
	
	/**
	 * Sets the tid.
	 *
	 * @param tid the new tid
	 */
	public void setTid(int tid) {
		this.tid = tid;
	}
	
	/**
	 * Sets the substitutable.
	 *
	 * @param substitutable the new substitutable
	 */
	public void setSubstitutable(double substitutable) {
		this.substitutable = substitutable;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// All six fields feed the hash, matching equals. Change the two together, and don't mutate
		// an instance while it sits in a hash collection.
		result = prime * result + ((article == null) ? 0 : article.hashCode());
		result = prime * result + priority;
		result = prime * result + processed;
		result = prime * result + ((source == null) ? 0 : source.hashCode());
		long temp;
		// Folds the 64 bits of the double into an int, the same bit view that equals compares.
		temp = Double.doubleToLongBits(substitutable);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + tid;
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact class check means a subclass instance never equals a plain PooledArticle.
		if (getClass() != obj.getClass())
			return false;
		PooledArticle other = (PooledArticle) obj;
		if (article == null) {
			if (other.article != null)
				return false;
		} else if (!article.equals(other.article))
			return false;
		if (priority != other.priority)
			return false;
		if (processed != other.processed)
			return false;
		if (source == null) {
			if (other.source != null)
				return false;
		} else if (!source.equals(other.source))
			return false;
		// The bit comparison makes NaN equal NaN and makes 0.0 differ from -0.0.
		if (Double.doubleToLongBits(substitutable) != Double.doubleToLongBits(other.substitutable))
			return false;
		if (tid != other.tid)
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The output omits tid, source and priority, so two different articles can print the same.
		return "PooledArticle [article=" + article + ", processed=" + processed + ", substitutable=" + substitutable
				+ "]";
	}
	
}

package ai.index.unindex.impl;

/**
 * Holds one row of the unified dictionary. An int field of -1 means unset, and text and comment
 * default to "" rather than null.
 */
public class UniDictEntry {
    
    private int did = -1;
    private int subIdx = -1;
    private int idInTable = -1;
    private String plainText;
    private int type = -1;
    private String comment;

    public UniDictEntry() {
        super();
        this.plainText = "";
        this.comment = "";
    }

    /**
	 * @param did
	 * @param subIdx
	 * @param idInTable
	 */
	public UniDictEntry(int did, int subIdx, int idInTable) {
		// Runs the no-arg constructor first so plainText and comment start as "" here too.
		this();
		this.did = did;
		this.subIdx = subIdx;
		this.idInTable = idInTable;
	}

	/**
	 * @return the did
	 */
	public int getDid() {
		return did;
	}
	/**
	 * @param did the did to set
	 */
	public void setDid(int did) {
		this.did = did;
	}
	/**
	 * @return the subIdx
	 */
	public int getSubIdx() {
		return subIdx;
	}
	/**
	 * @param subIdx the subIdx to set
	 */
	public void setSubIdx(int subIdx) {
		this.subIdx = subIdx;
	}
	/**
	 * @return the idInTable
	 */
	public int getIdInTable() {
		return idInTable;
	}
	/**
	 * @param idInTable the idInTable to set
	 */
	public void setIdInTable(int idInTable) {
		this.idInTable = idInTable;
	}
	/**
	 * @return the plainText
	 */
	public String getPlainText() {
		return plainText;
	}
	/**
	 * @param plainText the plainText to set
	 */
	public void setPlainText(String plainText) {
		this.plainText = plainText;
	}
	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}
	/**
	 * @return the comment
	 */
	public String getComment() {
		return comment;
	}
	/**
	 * @param comment the comment to set
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((comment == null) ? 0 : comment.hashCode());
		result = prime * result + did;
		result = prime * result + idInTable;
		result = prime * result + ((plainText == null) ? 0 : plainText.hashCode());
		result = prime * result + subIdx;
		result = prime * result + type;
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
		UniDictEntry other = (UniDictEntry) obj;
		if (comment == null) {
			if (other.comment != null) {
				return false;
            }
		} else if (!comment.equals(other.comment)) {
			return false;
        }
		if (did != other.did)
			return false;
		if (idInTable != other.idInTable)
			return false;
		if (plainText == null) {
			if (other.plainText != null) {
				return false;
            }
		} else if (!plainText.equals(other.plainText)) {
			return false;
        }
		if (subIdx != other.subIdx)
			return false;
		if (type != other.type)
			return false;
		return true;
	}
	
}

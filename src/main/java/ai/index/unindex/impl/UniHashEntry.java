/*
 * Holds a uid together with short, long and brief encoding strings, which are fixed at
 * construction because the class is final and has no setters. Equality and hashing cover all four
 * fields. Two entries therefore match only when the uid and every encoding agree, and null
 * encodings count as equal to each other.
 */
package ai.index.unindex.impl;

public final class UniHashEntry {
    private int uid;
    private String shortEncoding;
    private String longEncoding;
    private String briefEncoding;

    public UniHashEntry(int uid, String shortEncoding, String longEncoding,
                        String briefEncoding) {
        super();
        this.uid = uid;
        this.shortEncoding = shortEncoding;
        this.longEncoding = longEncoding;
        this.briefEncoding = briefEncoding;
    }

    public int getUid(){
        return uid;
    }

    public String getShortEncoding(){
        return shortEncoding;
    }
    public String getLongEncoding(){
        return longEncoding;
    }
    public String getBriefEncoding(){
        return briefEncoding;
    }

    @Override
    public int hashCode() {
        // Folds in the brief, long and short encodings and then the uid, using multiplier 31, with
        // a null string adding 0. With all encodings null and uid 5, the result is 31^4 + 5 =
        // 923526.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((briefEncoding == null) ? 0 : briefEncoding.hashCode());
        result = prime * result + ((longEncoding == null) ? 0 : longEncoding.hashCode());
        result = prime * result + ((shortEncoding == null) ? 0 : shortEncoding.hashCode());
        result = prime * result + uid;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires exactly the same class rather than an instanceof match, so equals stays
        // symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        UniHashEntry other = (UniHashEntry) obj;
        // Each encoding is compared null-safely: two nulls count as a match, but a single null
        // does not.
        if (briefEncoding == null) {
            if (other.briefEncoding != null) {
                return false;
            }
        } else if (!briefEncoding.equals(other.briefEncoding)) {
            return false;
        }
        if (longEncoding == null) {
            if (other.longEncoding != null) {
                return false;
            }
        } else if (!longEncoding.equals(other.longEncoding)) {
            return false;
        }
        if (shortEncoding == null) {
            if (other.shortEncoding != null) {
                return false;
            }
        } else if (!shortEncoding.equals(other.shortEncoding)) {
            return false;
        }
        if (uid != other.uid) {
            return false;
        }
        return true;
    }

}

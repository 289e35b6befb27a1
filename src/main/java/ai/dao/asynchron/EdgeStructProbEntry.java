/*
 * Structure-probability entry that also holds a collection of edge ids; the constructor stores the
 * weight as the conditional probability through inherited setters.
 */
package ai.dao.asynchron;

import java.util.Collection;

public class EdgeStructProbEntry extends StructProbEntry {
    
    protected Collection<Integer> eids;

    public EdgeStructProbEntry(String encoding, Double weight) {
        super();
        setEncoding(encoding);
        setConditionalProb(weight);
    }
    
    public Collection<Integer> getEdges() {
        return eids;
    }

    /**
     * Returns this so calls can be chained after the constructor.
     */
    public EdgeStructProbEntry setEdges(Collection<Integer> eids) {
        this.eids = eids;
        return this;
    }

    @Override
    public String toString() {
        return "StructProbEntry [uids=" + eids + ", conditionalProb=" + getConditionalProb() + ", encoding=" + getEncoding() + "]";
    }
    

}

/*
 * Declares saving an index entry, with or without a given connection, and reading its largest
 * stored index.
 */
package ai.index.unindex;

import ai.dao.IConn;
import ai.index.IIndex;

public interface IUniIndex extends IIndex {

    int saveToIndex(IConn cn);

    int saveToIndex();

    @Override
    int getMaxIndex();
}

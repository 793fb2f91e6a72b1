/*
 * Checks whether a record store with the given name exists by scanning RecordStore's list; a null
 * list counts as none.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

// 存档文件
public final class SaveFiles {

    // 是否有这个名字的 RecordStore
    public static boolean exists(String name) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }
}

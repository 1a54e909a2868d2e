/*
 * Keeps a level number and an enabled flag in the record store "DataFile", written as an int
 * followed by a boolean and read back in that order. load fills the fields from the record at
 * recordId and save writes them back; both swallow any exception and return false. recordId is
 * static, so every instance shares it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class SaveData {

    boolean enabled ;
    static int recordId = 0;
    int level;

   
    public SaveData(int startLevel, boolean startEnable) {
        level = startLevel;
        enabled = startEnable;
    }

    
    boolean load() {
	try {
            RecordStore recordStore = RecordStore.openRecordStore("DataFile", true);

            // the last record id is one below the next free id
            recordId = recordStore.getNextRecordID();
            if (recordId > 0) {
                recordId = recordId - 1;
            }

            // An empty store returns false and keeps the constructor's values.
            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                return false;
            } else {

                byte[] b = recordStore.getRecord(recordId);
                recordStore.closeRecordStore();

                ByteArrayInputStream byteStream	= new ByteArrayInputStream(b);
                DataInputStream dataInputStream	= new DataInputStream(byteStream);

                level = dataInputStream.readInt();
                this.enabled = dataInputStream.readBoolean();

                byteStream = null;
                System.gc();
                return true;
            }
	} catch (Exception ex) {
	} 
	return false;
    }

    
    boolean save() {

	try {

            ByteArrayOutputStream byteStream= new ByteArrayOutputStream();
            DataOutputStream dataOutputStream= new DataOutputStream(byteStream);
//write the data in the order it is read back
            dataOutputStream.writeInt(level);
            dataOutputStream.writeBoolean(enabled); 

//now push the written data to buffer.
            byte buffer[] = byteStream.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore("DataFile", true);

            if( recordStore.getNumRecords() == 0) {
                // The first save adds the record and keeps the id it returns.
                recordId = recordStore.addRecord(buffer, 0, buffer.length);
            } else {
                // Otherwise the record count is used as the id: with one record this rewrites id
                // 1, the first id a record store assigns.
                recordId = recordStore.getNumRecords();
                recordStore.setRecord(recordId, buffer, 0, buffer.length);
            }

            recordStore.closeRecordStore();
            buffer = null;
            byteStream = null;
            System.gc();
            return true;
        } catch (Exception ex) {
        }
	return false;
}
}

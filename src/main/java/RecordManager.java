import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordManager {

    //--------------------     INSTANCE VARIABLES   -----------------------------

    private RecordStore store;
    
    //--------------------      PUBLIC METHODS      ---------------- 
    
    public final void openStore(String name) throws RecordStoreException {
        
    	System.out.println(" open record store***************");
    	
    	try {
            // Passing true creates the store when it does not exist yet.
            store = RecordStore.openRecordStore(name, true);
        }
        catch(RecordStoreException re) { re.printStackTrace(); throw re; }
    }
    
    public final void closeStore() throws RecordStoreException {
        
    	System.out.println("  close the records ");
    	
    	try {
            store.closeRecordStore();
        }
        catch(RecordStoreException re) { re.printStackTrace(); throw re; }
    }

    public final void writeRecord(String record) throws RecordStoreException {
        
    	System.out.println(" write records ");
    	byte[] tempbody = record.getBytes();
        
    	try {
            store.addRecord(tempbody, 0, tempbody.length);
            System.out.println("no of records***********************"+store.getNumRecords() );
        }
        catch(RecordStoreException re) { re.printStackTrace(); throw re; }
    }

    public final Vector readRecords() throws RecordStoreException {
        
    	byte[] temp = null;
        Vector vec = new Vector();

        try {
            temp = new byte[4]; // initial buffer, grown as larger records are found
            // Assumes record IDs run 1..count without gaps; an empty store yields an empty Vector.
            for (int i = 1; i <= store.getNumRecords(); ++i) {
                // The buffer only grows; len keeps leftover bytes from a longer earlier record out
                // of the string.
                if (store.getRecordSize(i) > temp.length)
                    temp = new byte[store.getRecordSize(i)]; 
                int len = store.getRecord(i, temp, 0);  //take an instant record from record store and write it to temp
                // Decoding uses the platform default charset, matching getBytes in writeRecord.
                vec.addElement(new String(temp, 0, len)); //cast buffer(temp) to string 
            }
        }
        catch(RecordStoreException re) { re.printStackTrace(); throw re; }
        
        return vec;
    }

    
    
    public static void deleteStore(String name) {
        
        // Returns null when this suite owns no stores, so nothing is deleted; failures are only
        // printed.
        if (RecordStore.listRecordStores() != null) {
            try {
                RecordStore.deleteRecordStore(name); 
            }
            catch(Exception re) { re.printStackTrace(); }
        }
    }

}

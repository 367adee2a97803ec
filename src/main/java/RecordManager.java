import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class RecordManager {

    //--------------------     INSTANCE VARIABLES   -----------------------------

    private RecordStore store;
    
    //--------------------      PUBLIC METHODS      ---------------- 
    
    public final void openStore(String name) {
        
    	System.out.println(" open record store***************");
    	
    	try {
            store = RecordStore.openRecordStore(name, true);
        }
        catch(Exception re) { re.printStackTrace (); }
    }
    
    public final void closeStore() {
        
    	System.out.println("  close the records ");
    	
    	try {
            store.closeRecordStore();
        }
        catch(Exception re) { re.printStackTrace(); }
    }

    public final void writeRecord(String record) {
        
    	System.out.println(" write records ");
    	byte[] tempbody = record.getBytes();
        
    	try {
            store.addRecord(tempbody, 0, tempbody.length);
            System.out.println("no of records***********************"+store.getNumRecords() );
        }
        catch(Exception re) { re.printStackTrace(); }
    }

    public final Vector readRecords() {
        
    	byte[] temp = null;
        Vector vec = new Vector();

        try {
            temp = new byte[4]; // initial buffer, grown as larger records are found
            for (int i = 1; i <= store.getNumRecords(); ++i) {
                if (store.getRecordSize(i) > temp.length)
                    temp = new byte[store.getRecordSize(i)]; 
                int len = store.getRecord(i, temp, 0);  //take an instant record from record store and write it to temp
                vec.addElement(new String(temp, 0, len)); //cast buffer(temp) to string 
            }
        }
        catch(Exception re) { re.printStackTrace(); }
        
        return vec;
    }

    
    
    public static void deleteStore(String name) {
        
        if (RecordStore.listRecordStores() != null) {
            try {
                RecordStore.deleteRecordStore(name); 
            }
            catch(Exception re) { re.printStackTrace(); }
        }
    }

}

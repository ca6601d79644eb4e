/*
 * Keeps a 20-byte blob in one record of a record store, loading it on construction and writing it
 * back on save. Values inside it are addressed by packed descriptor ints: bits 0-15 give the byte
 * offset, bits 16-27 a size and bits 28-30 the byte length of one element. readValue and
 * writeValue treat elements as little-endian arrays. Store errors are printed and otherwise
 * ignored.
 */
import javax.microedition.rms.RecordStore;

public final class SaveData {
    private int slot;
    private byte[] data;
    public SaveData(){
        data = new byte[0x14];
        slot = 1;
        load();
    }
    
    public final void save(){
    	RecordStore rs;
        System.out.println("RMS ---- SaveFile ");
        rs = null;
        
        try
        {
            // Passing true creates the store when it is absent.
            rs = RecordStore.openRecordStore("magicposion_v1_1", true);
        }
        catch(Exception e) { }
        if(rs == null){
            System.out.println("RMS ---- SaveFile error 1:openRecordStore");
            return;
        }
        try{
            // Writes the whole blob over the record numbered by slot.
            rs.setRecord(slot, data, 0, data.length);
            }
        catch(Exception e)
        {
            System.out.println("RMS ---- SaveFile error 2:setRecord");
        }
        try
        {
            if(rs != null)
                rs.closeRecordStore();
        }
        catch(Exception e) { }
        
        System.out.println("RMS ---- SaveFile OK");
    }
    
    private void load(){
    	RecordStore rs; 
        System.out.println("RMS ---- LoadData");
        rs = null;
        try
        {
            rs = RecordStore.openRecordStore("magicposion_v1_1", true);
        }
        catch(Exception e) { }
        
        if(rs == null){
            System.out.println("RMS ---- LoadData error 1: openRecordStore");
            return;
        } 
        try{
            // A new store gets an all-zero record; as the first record added it has id 1, matching
            // slot. If reading fails, data keeps its previous contents.
            if(rs.getNumRecords() == 0){
                System.out.println("RMS ---- LoadData: FirstRun");
                data = null;
                data = new byte[0x14];
                rs.addRecord(data, 0, 0x14);
            } 
            else{
                data = null;
                data = rs.getRecord(slot);
            }
        }
        catch(Exception e)
        {
            System.out.println("RMS ---- LoadData error 2: getNumRecords");
        }
        try{
        	if(rs != null)
        		rs.closeRecordStore();
        }
        catch(Exception e) { }
        
        System.out.println("RMS ---- LoadData OK");
    }
    
    /**
     * Example: descriptor 0x20030004 gives size 3, length 2 and offset 4.
     */
    public static int extractSize(int descriptor){
        return (descriptor >> 0x10) & 0xfff;
    }
    
    private static int extractLength(int descriptor){
        return (descriptor >> 0x1c) & 7;
    }
    
    private static int extractOffset(int descriptor){
        return descriptor & 0xffff;
    }
    
    // reads a little-endian value of extractLength(descriptor) bytes
    public final int readValue(int descriptor, int index){
        // Element index starts at offset + index*length. With offset 4, length 2 and index 3, it
        // reads bytes 10 and 11. A start at 20 or beyond gives 0, and bytes past 20 are left out.
        int result = 0;
        int length = extractLength(descriptor);
        int offset = extractOffset(descriptor);
        int start = offset + (index * length);
        if(start >= 0x14)
            return 0;

        int pos = start;
        for(int k=0;pos < 0x14 && k < length;k++,pos++){
            result += (data[pos] + 256 & 0xff) << (k << 3);
        }
        
        return result;
    }
    
    public final void writeValue(int value, int descriptor, int index){
        int length = extractLength(descriptor);
        int offset = extractOffset(descriptor);
        int start = offset + (index * length);
        if(start >= 0x14)
            return;
        int pos = start;
        for(int k=0;pos < 0x14 && k < length;k++,pos++){
            // Low byte first; bits beyond length bytes are dropped. Value 0x1234 with length 2
            // stores 0x34, then 0x12.
            data[pos] = (byte)(value & 0xff);
            value >>= 8;
        }
    }
    

}

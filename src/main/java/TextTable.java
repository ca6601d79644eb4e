/*
 * Reads lineCount, then lineCount+1 start offsets, then a block of UTF-8 text. Line i is the
 * substring between offsets i and i+1. An index out of range gives an empty string. A read error
 * leaves the table as far as it was read.
 */
import java.io.DataInputStream;

public final class TextTable {
    public int lineCount;
    private short[] offsets;
    private String text;
    
    public TextTable(DataInputStream dis){
        try{
            lineCount = dis.readUnsignedShort();
            DebugLog.log(lineCount);
            offsets = new short[lineCount + 1];
            for(int k=0;k<=lineCount;k++){
                offsets[k] = dis.readShort();
            }
            
            int length = dis.readInt();
            DebugLog.log(length);
            byte[] buffer = new byte[length];
            dis.readFully(buffer, 0, length);
            text = new String(buffer,0,length,"UTF-8");
        } catch (Exception ex) { }
        System.gc();
    }

    public final String getLine(int i){
        if(i >= 0 && i < lineCount)
            return text.substring(offsets[i], offsets[i+1]);
        else
            return "";
    }
}

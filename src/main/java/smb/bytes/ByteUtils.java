/*
 * Little-endian conversions between integers and byte arrays, plus a lowercase hex dump. Readers
 * take the leading bytes of the array, and writers put the least significant byte at index 0.
 */
package smb.bytes;

public class ByteUtils {

    public static int readUint16LE(byte[] data) {

        //先读出来的是低字节，所以用这种方式保证高低字节没乱掉
        int r = (data[0] & 0xFF) | (data[1] << 8 & 0xFF00);
        return r;
    }

    public static byte[] int32ToBytes(int srcInt){
        int length = 4;
        byte[] targets = new byte[length];
        int tmp = srcInt;
        for(int i = 0; i < targets.length; ++i){
            targets[i] = (new Integer(tmp & 0xff)).byteValue();
            tmp >>= 8;
        }

        return targets;
    }

    //按小端字节序读取4字节整数，先倒转再逐字节拼接
    public static int bytesToInt32LE(byte[] targets){

        int length = 4;
        byte[] tmpBytes = new byte[length];
        int r = 0;

        for(int i=0;i<=length - 1; i++){
            tmpBytes[i] = targets[length - 1 - i];
        }

        int shift = 0;
        // After the reversal the most significant byte comes first and shift is 0 for it; each
        // later byte moves the total up 8 bits, so {0x01, 0x02, 0x03, 0x04} gives 0x04030201.
        for(byte a : tmpBytes){
            r <<= shift;
            r = r | (a & 0xff);
            shift = 8;
        }
        return r;
    }

    public static byte[] uint16ToBytes(int value) {
        byte[] result = new byte[2];

        result[1] = (byte)((value >> 8) & 0xFF);
        result[0] = (byte)(value & 0xFF);

        return result;
    }

    public static String bytesToHex(byte[] bytes){
        String result = null;
        String tmp = "";
        // Null or empty input returns null rather than an empty string; single-digit bytes are
        // zero-padded, e.g. 0x0A becomes "0a".
        if(bytes !=null && bytes.length > 0){
            StringBuilder sb = new StringBuilder("");
            for(int i=0; i < bytes.length; i++){
                tmp = Integer.toHexString(bytes[i] & 0xff);
                if(tmp.length() < 2){
                    sb.append(0);
                }
                sb.append(tmp);
            }
            result = sb.toString();
        }

        return result;
    }
}

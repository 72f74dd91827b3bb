/*
 * Runs a MIDP game shell: lifecycle callbacks drive a single static GameCanvas, while helper
 * methods load localized strings, persisted settings and packed binary resources. Strings come
 * from an .ini resource chosen by locale; each lookup loads a whole key bucket into a small ring
 * cache. Settings live in one record store record as a count followed by length-prefixed blobs,
 * and option bytes are one of those blobs. Resources are read from numbered pack files whose
 * 10-byte entry table is located by pile id through table.raw. loadSettings needs gameCanvas set
 * first, and it must run before setBlob, setOption or saveSettings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainMidlet extends MIDlet {
    /**
     * Seeded from the clock in the static initializer and advanced only by nextRandom.
     */
    public static long randomSeed;
    public GameCanvas canvas;
    private String scoreStoreName;
    private String settingsStoreName;
    public static GameCanvas gameCanvas;
    public static Thread mainThread;
    public static Display display;
    /**
     * Seven slots; blob index i is stored at slot i + 2, so indices -2 to 4 are valid.
     */
    private byte[][] settingsBlobs;
    public boolean musicOn;
    public boolean vibrateOn;
    public boolean sfxOn;
    public String iniPath;
    public String locale;
    public int cacheSize;
    public int bucketSize;
    public String[] cachedStrings;
    /**
     * Parallel to cachedStrings; -1 marks a slot never filled, which the scan in getString treats
     * as a wrap point.
     */
    public short[] cachedKeys;
    public int cachedCount;
    public int cacheNext;
    /**
     * Same array as blob -1 after loadSettings, so setOption changes are persisted by the next
     * saveSettings.
     */
    public byte[] optionBytes;
    public boolean isActive;
    /**
     * Size and flag of the entry found by the last resource lookup; callers read them right after
     * the call, before the next lookup replaces them.
     */
    public static int entryLength;
    public static int  resourceFlag;
    public static byte[] resourceData;
    /**
     * Pairs of bytes (pile id, pack number) read once from /table.raw.
     */
    private static byte[] tableData;
    /**
     * Number of the pack currently held in resourceData.
     */
    private static int  resourceId;
    public  static Class appClass;

    static {
        System.gc();
        randomSeed=System.currentTimeMillis();
    }

    
    public MainMidlet() {
        MainMidlet.appClass=getClass();
        isActive=true;
    }

    public final GameCanvas createCanvas()  throws IOException {
        GameCanvas gc = new GameCanvas(this);
        // Kept in the instance field as well; startApp stores the same canvas in the static
        // gameCanvas.
        canvas = gc;
        return gc;
    }



    /* MIDlet entry points */
    public void destroyApp(boolean unconditional)
    {
        gameCanvas.hideNotify();
        GameCanvas.shutdown();
        try {
            int value = gameCanvas.savedValue;
            // Stored little-endian in blob -2 without saving at once, so saveSettings below writes
            // all blobs in one record; for example 400 becomes {0x90, 0x01}.
            setBlob(-2, new byte[]{(byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF)}, false);
            saveSettings();
            gameCanvas.dispose();
        }catch(Exception e){}
         gameCanvas = null;
        notifyDestroyed();
    }

    
    /**
     * resourceId is left unchanged, so openResourceStream later reloads that same pack number, and
     * loadBytes takes its stream path because resourceData is null.
     */
    public static void releaseResources()
    {
 
        for (int  i=0; i<5; i++){
            resourceData=null;
            System.gc();
        }
    }

    public final String getString(int key)
    {
        // First call only: reads the platform locale, lower-cases it and sets up a 50-slot cache
        // filled in buckets of 25 keys.
        if(locale==null)
        {
            if((locale = System.getProperty("microedition.locale")) == null)
                locale="";
            locale=locale.toLowerCase();
            initCache(50, 25);
        }
        if(iniPath==null)
            findIniPath();
        String ret=null;
        int  scanSlot=0;
        if(cachedCount == cacheSize)
            scanSlot=(cacheNext + cacheSize - bucketSize) % cacheSize;
        for(int i=0;i<cachedCount;i++)
        {
            if(cachedKeys[scanSlot] == key)
            {
              return cachedStrings[scanSlot];
            }
            scanSlot++;
            if((scanSlot >= cacheSize) || (cachedKeys[scanSlot] == -1))
                scanSlot=0;
        }

        try
        {
            DataInputStream stream=new DataInputStream(getClass().getResourceAsStream(iniPath));
            int totLanguages, sectionOffset;
            totLanguages=stream.readInt();
            String lanString=null; 
            int offset=4;
            int langIndex=0;
            // the last language read is used when none matches the locale
            do{
                // Picks the first language whose name is a prefix of the locale, so "en_us"
                // matches "en".
                lanString=stream.readUTF();
                sectionOffset=stream.readInt();
                // Counts 4 bytes for the int plus the 2-byte UTF length prefix and one byte per
                // character of the name.
                offset+=4+lanString.length()+2;
            }while(++langIndex < totLanguages && !locale.startsWith(lanString));
            // sectionOffset is an absolute file offset; subtracting the bytes already read gives how
            // far to skip. skip may return less than asked, hence the loop.
            long skipCount=sectionOffset;
            skipCount-=offset;
            long skipped=0L;
            while(skipCount != skipped)
                skipped+=stream.skip(skipCount - skipped);
            int keyCount=stream.readInt();
            int  stringCount=stream.readInt();
            // Rounds the key down to its bucket: key 57 with bucketSize 25 gives keys 50 to 74,
            // all of which are cached, not just the one asked for.
            int bucket=key / bucketSize;
            bucket *= bucketSize;
            int bucketEnd = bucket + bucketSize - 1;
            int foundIdx = -1;
            for(int i=0;i<keyCount;i++)
            {
                int k=-1;
                // Keys are read in file order and the loop stops at the first key past the bucket,
                // so the section must list keys in ascending order.
                if((k=stream.readInt()) > bucketEnd)
                    break;
                String str=stream.readUTF();
                if(k >= bucket)
                {
                    // Writes into the ring at cacheNext, overwriting the oldest entry once the
                    // cache is full.
                    cachedStrings[cacheNext]=str;
                    cachedKeys[cacheNext]=(short)k;
                    if(k==key)
                        foundIdx = cacheNext;
                    cacheNext++;
                    if(cachedCount < cacheSize)
                        cachedCount++;
                    if(cacheNext == cacheSize)
                        cacheNext=0;
                }
            }
            stream.close();
            if(foundIdx != -1)
                ret=cachedStrings[foundIdx];
        }catch(Exception _ex)
        {
            // Any read failure yields null, as does a key absent from its bucket.
            return null;
        }
        return ret;
    }
    


    /**
     * Returns an angle in units where a quarter turn is 65536, so a full turn is 262144. Both
     * inputs are reduced to magnitudes, a small angle is computed, and signChange restores the
     * sign when exactly one input is negative.
     */
    public static int atan2Fixed(long x, long y)        // fixed-point atan2
    {
        int signChange=1;
        
        if(y==0)
        {
            if(x==0)
                return 0;
            if(x<0)
                return 196608;//      3PI/2
            return 65536;//      PI/2
        }
        long ratio;
        boolean scaledDown=false;
        if((x<0 && y>0) || (y<0 && x>0))
            signChange=-1;
        if(x<0) x=-x;
        if(y<0) y=-y;
        // ratio is y/x rounded, and is kept only when above 3; otherwise -1 selects the arcsine
        // branch below.
        if(x!=0 && (y + (x>>1))/x>3)
            ratio = (y + (x>>1))/x;
        else
            ratio = -1;
            
        // Scales small inputs up so the integer arithmetic keeps enough precision.
        while((x<0x800 && y<0x800) && (x>-0x800 && y>-0x800)){
            x=x<<1;
            y=y<<1;
        }
        // Above 1000 the ratio itself replaces the pair, with x set to 1.
        if(ratio>0x3e8){
            y=ratio;
            x=1;
        }
        else
            while(x>0x1000 || y>0x1000 || x<-0x1000 || y<-0x1000){
            x=x>>1;
            y=y>>1;
            scaledDown=true;
            }
        // If scaling down changed the rounded ratio, the unscaled ratio is used instead.
        if(scaledDown && ratio!=-1 && (y + (x>>1))/x !=ratio){
            y=ratio;
            x=1;
        }
        if(x==0 || y==0)
            return 0;
        if(ratio!=-1){// series for arctan(x/y): t - t^3/3 + t^5/5
            long _res, tempLong;
            // Series in units of 2^18; multiplying by 326/2048, close to 1/(2π), turns radians
            // times 2^18 into the 262144-per-turn scale.
            tempLong=x<<18;
            _res=tempLong/y;
            long ttanx=tempLong;
            long ytmp = y;
            long ttanx3 = ttanx*x*x;
            long yytmp2 = (ytmp * y * y * 3);
            tempLong = _res - (ttanx3/yytmp2);// minus the cubic term
            ttanx = ttanx3>>3;
            ytmp = yytmp2>>3;
            ttanx = ttanx * x * x;
            yytmp2 = (ytmp * y * y * 5);
            if(yytmp2!=0)
                tempLong += ttanx/yytmp2;// plus the fifth-power term
            _res=tempLong;
            _res = _res*326>>11;
            return signChange * (int)_res;
        }
        long x2=(x>0? x : -x);
        long y2=(y>0?y : -y);
        int _a=0;
        if(x2>=y2)
            _a=-1440;
        long rr = 0L;
        if(x2>y2)
            rr = (y2<<10)/GameCanvas.isqrt((int)(x*x+y*y));
        else
            rr = (x2<<10)/GameCanvas.isqrt((int)(x*x+y*y));
        // Polynomial approximating the arcsine series (about 1/6 and 3/40 as the first
        // coefficients) in radians times 2^20; dividing by 1144 gives units where 1440 is a
        // quarter turn.
        rr=(rr*(1024 + ((rr*rr*(171 + ((rr*rr*(77 + ((rr*rr*46)>>20)))>>20)))>>20)) + 9150)/1144;
        if(y2>x2)
            rr=-rr;
        rr=signChange*(_a+rr);
        if(rr*signChange<0)
            rr=-rr;
        rr=rr<<16;
        // Converts from 1440 per quarter turn to 65536 per quarter turn.
        return (int)rr/1440;
    }

    public final void setOptions(byte options[])
    {
        // Applied from the last index down, so when both sound flags are stored as 1, index 0 runs
        // last and music wins, switching effects off.
        for(int i=options.length-1;i>=0;i--)
        {
            setOption(i, options[i]);
        }

    }
    
    /**
     * Records the byte first, then updates the matching field. Music (0) and effects (1) exclude
     * each other: enabling one recursively disables the other, and disabling either stops current
     * sound. Index 2 sets vibration, 4 sets the canvas volume, and 3 or higher indices are only
     * stored.
     */
    public final void setOption(int index, int value)
    {
        boolean set=true;
        optionBytes[index]=(byte)value;
        set = (value!=0);
        switch(index)
        {
        case 0:
            musicOn=set;
            if(musicOn && sfxOn)
            {
                setOption(1, 0);
            }
            if(!set)
            {
                gameCanvas.stopSound();
                return;
            }
            else
            {
                return;
            }

        case 1:
            sfxOn=set;
            if(sfxOn && musicOn)
            {
                setOption(0, 0);
            }
            if(!set)
            {
                gameCanvas.stopSound();
                return;
            }
            else
            {
                return;
            }

        case 2:
            vibrateOn=set;
            return;

        case 3:
        default:
            return;

        case 4:
            gameCanvas.volume=value;
            break;
        }
    }

    public final int getOption(int index)
    {
        return optionBytes[index];
    }

    /**
     * Defaults: music and effects off, vibration and index 3 on, volume 100.
     */
    public static byte defaultOption(int index)
    {
        if(index == 4)
            return 100;
        if(index == 0 || index == 1)
            return 0;
        if(index < 5)
        {
            return 1;
        } else
        {
            return 0;
        }
    }

    public static final String getImagePath(int resId, String fileEnding)
    {
        // For example resId 26 with "png" gives "/_1A.png".
        return "/_"+Integer.toHexString(resId).toUpperCase()+"."+fileEnding;
    }
    
    public static String resourceExists(String s)
    {
        if(appClass.getResourceAsStream(s)!=null)
            return s;
        return null;
    }

    public final void setLocale(String s)
    {
        if(s.equals("en")){
            iniPath="/sr.ini";
        } 
        else{
            iniPath = "/sr_"+s+".ini";
        }
        // Clearing the cache makes later lookups reload from the new file.
        clearCache();
    }
    public final void findIniPath(){
        // Tries the full locale, then its first two letters, then the default /sr.ini.
        String s="/sr_"+locale+".ini";
        if((iniPath=resourceExists(s))!=null)
            return;
        if(locale.length()>2){
            s="/sr_"+locale.substring(0, 2)+".ini";
            if((iniPath=resourceExists(s))!=null)
                return;
        }
        if((iniPath=resourceExists("/sr.ini"))!=null)
            return;
    }
    
    public final void initCache(int cacheSize, int bucketSize)
    {
        this.cacheSize=cacheSize;
        this.bucketSize=bucketSize;
        cachedStrings=new String[cacheSize];
        cachedKeys=new short[cacheSize];
        for(int i=0;i<cachedKeys.length;i++)
        {
            cachedKeys[i]=-1;
        }
        cachedCount = cacheNext = 0;
    }

    public final void clearCache()
    {        
        // Keys are left as they are; the entries count as gone because getString only scans
        // cachedCount slots.
        for(int i=0;i<cachedCount;i++)
            cachedStrings[i] = null;
        cacheNext = 0;
        cachedCount = 0;
    }

    public final void loadSettings()
    {
        // Store names are fixed here, so this must run before saveSettings or writeRecord use
        // them.
        settingsBlobs=new byte[7][];
        scoreStoreName="RSHS7";
        settingsStoreName="RSAD8";
        try
        {
            DataInputStream stream;
            if((stream = openRecordInput(settingsStoreName))!= null)
            {
                // Record layout: an int count, then per blob an int length and its bytes; length 0
                // leaves the slot null.
                int blobCount = stream.readInt();
                for(int j=0;j<blobCount;j++)
                {
                    int blobLength = stream.readInt();
                    if(blobLength > 0)
                    {
                        byte[] blobBytes=new byte[blobLength];
                        stream.readFully(blobBytes, 0, blobLength);
                        settingsBlobs[j]=blobBytes;
                    }
                }
            }
        }
        catch(Exception e) { }
        byte bytes[];
        if((bytes=getBlob(-2))!=null)
        {
            // The low byte is masked before the OR, so a low byte of 0x80 or more gives back the
            // value that was saved.
            int lvalue =  bytes[1] << 8;
            lvalue |= bytes[0] & 0xff;

            gameCanvas.savedValue=lvalue;
        }
        // Missing options fall back to the defaults, and the array is put back as blob -1 so
        // option changes are saved with it.
        optionBytes=getBlob(-1);
        if(optionBytes==null)
        {
            optionBytes=new byte[5];
            for(int i=0;i<optionBytes.length;i++)
                optionBytes[i]=defaultOption(i);
        }
        setBlob(-1, optionBytes, false);
        setOptions(optionBytes);
        applySoundState();
    }
    /**
     * While active, ensures at least one sound mode is on by enabling music; otherwise turns both
     * off.
     */
    public final void applySoundState() {
        if(isActive){
            if(!( getOption(0)==1 || getOption(1)==1)){
                setOption(0,1);
            }
        }
        else{
            setOption(0,0);
            setOption(1,0);
        }
    }    
    public final void setBlob(int index, byte blob[], boolean save)
    {
        settingsBlobs[index + 2]=blob;
        if(save)
            saveSettings();
    }
    public final byte[] getBlob(int i)
    {
        return settingsBlobs[i + 2];
    }
    public static byte[] readRecord(String recordName)
    {
        String storeName = recordName;
        // Record store names are limited to 32 characters, so longer names are cut to the same
        // prefix in both read and write.
        if(storeName.length() > 32)
            storeName = storeName.substring(0, 32);
        try
        {
            RecordStore rs = RecordStore.openRecordStore(storeName, false);
            RecordEnumeration re;
            // Only the first record enumerated is returned; writeRecord keeps one record per
            // store.
            if((re = rs.enumerateRecords(null, null, false)).hasNextElement())
            {
                byte recordData[] = re.nextRecord();
                rs.closeRecordStore();
                return recordData;
            }
            else
            {
                rs.closeRecordStore();
                return null;
            }
        }
        catch(Exception ex)
        {
            return null;
        }
    }
   public final DataInputStream openRecordInput(String recordName)
   {
        byte recordData[]=readRecord(recordName);
        if(recordData!=null)
            return new DataInputStream(new ByteArrayInputStream(recordData));
        return null;
    }

    public final void writeRecord(String recordName, byte recordData[])
    {

        String storeName=recordName;
        if(storeName.length()>32)
            storeName=storeName.substring(0, 32);
        RecordStore rs=null;
        try
        {
            rs = RecordStore.openRecordStore(storeName, true);
            int oldId = -1;
            if(rs.getNumRecords() > 0)
            {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                oldId = re.nextRecordId();
                re.destroy();
            }
            // The new record is added before the old one is deleted, so a failed add leaves the
            // previous data in place.
            rs.addRecord(recordData, 0, recordData.length);
            if(oldId != -1)
                rs.deleteRecord(oldId);
            rs.closeRecordStore();
            return;
        }
        catch(Exception ex)
        {
            // On failure the store is closed if it was opened, and the error is not reported.
            try
            {
                if(rs == null)
                    return;
                rs.closeRecordStore();
            }
            catch(RecordStoreException rse) { }
            return;
        }
        
    }

    /**
     * Splits on '\n' only; a trailing newline adds no empty line, and empty text gives an empty
     * array. For example "a\n\nb\n" gives "a", "", "b".
     */
    public static String[] splitLines(String text)
    {
        Vector lines = new Vector();
        int end = text.length();
        int start = 0;
        while(start < end)
        {
            int nextAt;
            if((nextAt = text.indexOf('\n', start)) == -1)
                nextAt = end;
            lines.addElement(text.substring(start, nextAt));
            start = nextAt + 1;
        }
        String split[] = new String[lines.size()];
        lines.copyInto(split);
        return split;
    }

    public final void saveSettings()
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream recStream;
            (recStream = new DataOutputStream(bos)).writeInt(settingsBlobs.length);
            for(int i=0;i<settingsBlobs.length;i++)
            {
                byte b[] = settingsBlobs[i];
                // Null blobs are written as length 0, which loadSettings reads back as null.
                if(b == null)
                {
                    recStream.writeInt(0);
                } else
                {
                    recStream.writeInt(b.length);
                    recStream.write(b);
                }
            }

            writeRecord(settingsStoreName, bos.toByteArray());
        }
        catch(Exception ex) { }
    }    

    public static Image loadImage(int resId) throws IOException
    {
        byte imageBytes[];
        // Tries the packed resource, or a /_HEX.raw file, before a plain /_HEX.png file; throws
        // IOException if none decodes.
        if((imageBytes=loadBytes(resId)) != null) {
            return Image.createImage(imageBytes, 0, imageBytes.length);
        }
        try
        {
            Image img;
            if((img=Image.createImage(getImagePath(resId, "png")))!=null)
            {
                return img;
            }
        }catch(Exception _ex) { }
        throw new IOException();
    }

    public static byte[] readResource(String path)
    {
        try
        {
            DataInputStream dis = new DataInputStream(appClass.getResourceAsStream(path));
            // .raw files begin with a 4-byte big-endian length followed by the payload; other
            // files are read to the end.
            if(path.endsWith(".raw"))
            {
                int len = dis.readInt();
                byte bytes[] = new byte[len];
                dis.readFully(bytes);
                dis.close();
                return bytes;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int b;
            while((b = dis.read()) != -1)
                bos.write(b);
            dis.close();
            return bos.toByteArray();
        }
        catch(Throwable t)
        {
            // Any error, including a missing resource, gives null.
            return null;
        }
    }
    public static int getResourceFlag(){
        return resourceFlag;
    }
    public static void loadResource(int resId)
    {
        if(tableData==null){
            tableData = readResource("/table.raw");
        }
        String path=null;
        if(resId==1)
            path="/res.raw";
        else
            path="/res"+resId+".raw";
        // The old pack is dropped before the new one is read, so only one pack is held at a time.
        resourceData=null;
        System.gc();
        resourceId = resId;
        resourceData = readResource(path);
    }
    public static void releaseResourceData(){
        resourceData=null;
        System.gc();
    }
    private static void selectResource(int pileId){
        int resId=1;
        // Pile ids not listed in the table map to pack 1; a pack is reloaded only when its number
        // differs from the loaded one.
        for(int i=0; i < tableData.length; i+=2)
            if((tableData[i] & 0xff)==pileId){
                resId=(tableData[i+1]);
                break;
            }//for
        if(resId!= resourceId){
            loadResource(resId);
        }    
    }
    public static DataInputStream openResourceStream(int pileId)
    {
        try
        {
            selectResource(pileId);
            if(resourceData==null){
                int resId=1;
                if(resourceId!=0)
                    resId=resourceId;
                loadResource(resId);
            }
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(resourceData));
            // Pack layout: one byte entry count, then 10-byte entries (pile id, flag, int offset,
            // int size), then data; offsets count from the end of the table.
            long entryCount =(long)dataInputStream.read()&0xff;
            long toSkip=0L;
            long skipped = 0L;
            int  itemCount=0;
            int  resPileId=0;
            int  resFlag=0;
            int  resOffset=0;
            int  resSize=0;
            do{
                itemCount++;
                resPileId=dataInputStream.readByte()&0xff;
                if(pileId==resPileId){
                    resFlag=dataInputStream.readByte()&0xff;
                    resOffset=dataInputStream.readInt();
                    resSize=dataInputStream.readInt();
                    break;
                }//if
                /**
                 * skip the remaining 9 bytes of this
                 * 10-byte table entry
                 */
                toSkip =9;
                skipped=0L;
                while(toSkip!=skipped)
                    skipped+=dataInputStream.skip(toSkip-skipped);
            }while(itemCount<entryCount);
            // check for valid pileId
            if(pileId!=resPileId)
                return null;
            // now reset stream at correct offset
            skipped=0L;
            // After a match at entry itemCount, the stream sits just past that entry; skipping the
            // remaining entries plus the offset reaches the data. With 3 entries and a match at
            // the second, one more entry (10 bytes) plus the offset is skipped.
            toSkip =resOffset+ (entryCount-itemCount)*10;
            while(toSkip!=skipped)
                skipped+=dataInputStream.skip(toSkip-skipped);
            entryLength=resSize;
            resourceFlag=resFlag;
            return dataInputStream;
        }
        catch(Exception _ex)
        {
            return null;
        }
    }    
    public static short[] loadShortArray(int dataId)
    {
        byte[] data;
        if((data=loadBytes(dataId))==null)
            return null;
        // Big-endian pairs; an odd trailing byte is ignored. For example {0x01, 0x02} gives 258.
        short[] result = new short[data.length >> 1];
        int pos = result.length - 1 << 1;
        for(int i = result.length - 1; i >= 0; i--)
        {
            result[i] = (short)((data[pos] & 255) << 8 | data[pos + 1] & 255);
            pos -= 2;
        }

        return result;
    }
    
    public static int[] loadIntArray(int dataId)
    {
        byte[] data;
        if((data=loadBytes(dataId)) == null)
            return null;
        // Big-endian groups of four; up to three trailing bytes are ignored.
        int[] result = new int[data.length >> 2];
        int pos = result.length - 1 << 2;
        for(int i = result.length - 1; i >= 0; i--)
        {
            result[i] = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
            pos -= 4;
        }
        return result;
    }    
    
    public static byte[] loadBytes(int resId) {
        try {
            if(resourceData!=null){
                // May swap in another pack, so the table below is read from whatever resourceData
                // now holds.
                selectResource(resId);
                int resCount=(resourceData[0]&0xff);
                int resFlag=0;
                int resSize=0;
                int resOffset=0;
                int pos=1;
                int  pile=0;
                int itemCount=0;
                do{
                    itemCount++;
                    pile=resourceData[pos]&0xff;
                    resFlag=resourceData[pos+1]&0xff;
                    resOffset=(resourceData[pos+2]&0xff) <<24 | (resourceData[pos+3]&0xff)<<16 | (resourceData[pos+4]&0xff)<<8 | resourceData[pos+5]&0xff;
                    resSize=(resourceData[pos+6]&0xff) <<24 | (resourceData[pos+7]&0xff)<<16 | (resourceData[pos+8]&0xff)<<8 | resourceData[pos+9]&0xff;
                    pos+=10;
                }while((itemCount < resCount) && (resId!=pile));
                if(resId==pile){
                    resourceFlag=resFlag;
                    byte data[]= new byte[resSize];
                    // pos already points past the matched entry; adding the remaining entries and
                    // the offset gives the data start. With 2 entries and a match at the first,
                    // data starts at 1 + 20 + resOffset.
                    long offset=resOffset+ (long)(resCount-itemCount)*10;
                    System.arraycopy(resourceData,(int)(offset+pos), data, 0, resSize);
                    return data;
                }//if
            }else{
                DataInputStream dis=openResourceStream(resId);
                if(dis!=null){
                    byte data[]= new byte[entryLength];
                    dis.readFully(data);
                    dis.close();
                    return data;
                }//if
            }
            // Falls back to a standalone /_HEX.raw file when no pack entry matches.
            return readResource(getImagePath(resId, "raw"));
        }
        catch(IOException _ex)
        {
            return null;
        }
    }
    
    public static int nextRandom(int maxValue)
    {
        // Linear congruential step. Bits 16 to 31 give a value
        // in 0 to 65535, scaled so the result is in 0 to maxValue - 1.
        randomSeed = randomSeed * 1091289595L + 2542161L;
        // For example, if bits 16 to 31 hold 32768 and maxValue is 10, the result is 32768 * 10 /
        // 65536 = 5.
        return (int)(((randomSeed >> 16) & 65535L) * maxValue / 65536L);
    }

    public void startApp()
    {
        // A later call after a pause resumes the existing canvas instead of creating a new one.
        if(gameCanvas != null)
        {
            gameCanvas.start();
            gameCanvas.showNotify();
            return;
            
        }
        try{
            gameCanvas = createCanvas();
        }catch(Exception ex){
            // gameCanvas stays null here, so the next startApp tries again.
            return;
        }
        display = Display.getDisplay(this);
        display.setCurrent(gameCanvas);
        gameCanvas.changeState(0);
        gameCanvas.start();
    }
    public void pauseApp()
    {
        if(gameCanvas != null)
        {
            gameCanvas.hideNotify();
            gameCanvas.pause();
        }
        notifyPaused();
    }
    
    /**
     * Both feature checks grant every request.
     */
    public boolean hasFeature(int f){ return true;}
    public boolean payForFeature(int f){ return true;}
    
}

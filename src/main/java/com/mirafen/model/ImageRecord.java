/*
 * Represents one stored image, either as its own byte buffer or as a link to SharedData from an
 * ImageCache, together with its decoder, two GUIDs, size in EMU and pixels, reference count and
 * CRC32 hash. The constructors find a decoder from the bytes, convert some formats through
 * ImageUnpacker, or attach cached shared data, and init reads the size through the decoder's
 * ImageInfo. While shared data is attached, getBytes, the GUID getters, hashCode and compare all
 * read it. write emits one record whose length field is filled in after writeBody has run.
 */
package com.mirafen.model;

import com.mirafen.buffer.ByteBuffers;
import com.mirafen.buffer.GrowableBuffer;
import com.mirafen.core.CellContext;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.Guid;
import com.mirafen.core.Slot;
import com.mirafen.core.CellSink;
import com.mirafen.image.ImageUnpacker;
import com.mirafen.image2.DecoderRegistry;
import com.mirafen.image2.ImageFormats;
import com.mirafen.image2.ImageInfo;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

/**
 * ImageRecord holds one image of the BLIP store: its data or shared
 * data, decoder, GUIDs, size and checksum, and writes it as a record.
 */
public 
class ImageRecord extends Slot implements ImageSource, ImageFormats {
	
	/**
	 * isDefaultDecoder and isKnownFormat compare this field by identity against EMPTY_DECODER and
	 * against InfoFactory instances.
	 */
	DecoderRegistry decoder;

    short code;    
    /**
     * nextRefCount raises this count and resetRefs sets it back to zero; isReferenced tests
     * whether it is above zero.
     */
    int refCount;

    /**
     * When set, writeBody writes a second GUID and flagsFor sets the lowest flag bit.
     */
    boolean extended;
    
    public int widthEmu, heightEmu;
	
    int width, height; // width and height in pixels
	/**
	 * This value is written as a single byte after the GUIDs for formats that are not known;
	 * attach takes it from the shared ordinal.
	 */
	int id;
	
	private String name;
	private Guid guid;
	private Guid altGuid;
	/**
	 * CRC32 of the image bytes, or 0 when there are none; sameData uses it to rule out a match
	 * before comparing contents.
	 */
	private long hash;

	private ByteBuffer data;	

    /**
     * Filled lazily by decode and kept from then on.
     */
    private DecodedImage decoded;
	
    private SharedData shared;

    public static class InfoFactory extends DecoderRegistry {

        @Override
        public ImageInfo createInfo(ByteBuffer b) {
            // Every instance of this class counts as a known format in isKnownFormat, so the id
            // byte is left out when writing.
            return new Info(b, this);
        }
    }

    public static
    class Info implements ImageInfo {
    
        ByteBuffer buffer;
        DecoderRegistry decoder;
        
        int widthEmu, heightEmu;

        @Override
        public int getHeight() { return (int)(heightEmu * 96.0 / 914400 + 0.5);}
        @Override
        public int getWidth() { return (int)(widthEmu * 96.0 / 914400 + 0.5);}

        @Override
        public int getHeightEmu() { return heightEmu;}        
        @Override
        public int getWidthEmu() { return widthEmu;}
                                                
        Info(ByteBuffer b, DecoderRegistry d) {  

            // Reads through a duplicate, so the position of the caller's buffer is left unchanged.
            buffer = b.duplicate();
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.mark();
            decoder = d;                       
        
            // Skips 20 bytes and then reads width and height as little-endian ints, so the buffer
            // needs at least 28 bytes or the get calls throw.
            ByteBuffers.advance(buffer, 20);
            
            widthEmu = buffer.getInt();
            heightEmu = buffer.getInt();
        }
    };

    /**
     * Three separate InfoFactory instances; decoderIndex tells them apart by identity.
     */
    public static final DecoderRegistry INFO_FACTORY_1 = new InfoFactory();    
    public static final DecoderRegistry INFO_FACTORY_2 = new InfoFactory();
    public static final DecoderRegistry INFO_FACTORY_3 = new InfoFactory();

    /*
     * Decoder of an empty record
     */
    public static final DecoderRegistry EMPTY_DECODER = new DecoderRegistry();

    /**
     * Decoder used when no decoder could be determined for the data.
     */
    public static final DecoderRegistry UNKNOWN_DECODER = new DecoderRegistry();
	
    public ImageRecord(byte[] data) {
    
    	guid = new Guid();
    	altGuid = new Guid();
    	    	
      // Null data gives an empty record with the empty decoder; otherwise the bytes are wrapped,
      // hashed and matched to a decoder, but init is not called, so the sizes stay zero.
      if(data == null) {
            
          clear();
        }
        else {
            this.data = ByteBuffers.wrap(data);
            computeHash();
        
            decoder = DecoderRegistry.findDecoder(this.data);
        }
    }
    
    ImageRecord(byte[] dat, boolean bmpWrapper) {
    	
    	guid = new Guid();
    	altGuid = new Guid();
    	    	
      if(dat == null) {
            
          clear();
        }
        else {
						            
            ByteBuffer b = ByteBuffers.wrap(dat);            
            decoder = DecoderRegistry.findDecoder(b);
                                    
            // A GIF is run through ImageUnpacker and stored as the returned bytes under
            // pngDecoder; a null result leaves the decoder unset, which becomes UNKNOWN_DECODER
            // below.
            if(decoder == gifDecoder) {
                            
                byte[] g = new ImageUnpacker().unpack(dat, 0, (short) -1);
                
                if(g == null) {
                    decoder = null;
                }
                else {                                                    
                    decoder = pngDecoder;
                    b = ByteBuffers.wrap(g);
                    dat = g;
                }
            }
            
            else if(decoder == bmpDecoder) {
                
                // With bmpWrapper set, a BMP is converted the same way, passing 7 as the last
                // argument.
                if(bmpWrapper) {
                
                    byte[] g = new ImageUnpacker().unpack(dat, 0, (short) 7);                
                    
                    if(g == null) {
                        decoder = null;
                    }
                    else {                                                    
                        decoder = pngDecoder;
                        b = ByteBuffers.wrap(g);
                        dat = g;
                    }
                }
                else if(dat.length > 14 && dat[0] == 'B' && dat[1] == 'M') {  // strip the 14-byte BMP file header
                    byte[] newdat = new byte[dat.length - 14];                    
                    System.arraycopy(dat, 14, newdat, 0, newdat.length);
                    dat = newdat;
                    b = ByteBuffers.wrap(dat);
                }
            }                                    
            
            if(decoder == null) {
                decoder = UNKNOWN_DECODER;
            }

                // Fresh random GUIDs and an id of 0xff are used here, and refCount starts at 0.
                init(b, decoder, null, (short) 0, 0, Guid.generate(), Guid.generate(), false, 0xff);
            }
        }
    
    ImageRecord(byte[] dat, DecoderRegistry decoder, String name, short formatCode, int refCount,
            Guid guid, Guid altGuid, boolean extended, CellContext cx, int id) {

        this.guid = new Guid();
        this.altGuid = new Guid();
    	    	
        if(dat != null) {

            ImageCache ic = ImageCache.forContext(cx);
            
            // The entry found by id is used only if its GUID matches; otherwise a lookup by GUID
            // is tried. With null data, the cache is not consulted at all.
            SharedData s = ic.find(id);
            if(s == null || !s.guid().sameAs(guid)) {
                s = ic.findByGuid(guid);                
            }

            if(s != null) {                                
                attach(s, decoder, refCount);
            }
        }

        // If nothing was attached, the record keeps its own bytes through init; null bytes give a
        // null buffer.
        if(!isShared()) {

            ByteBuffer b = null;

            if(dat != null) {            
                b = ByteBuffers.wrap(dat);
            }

            init(b, decoder, name, formatCode, refCount, guid, altGuid, extended, id);
        }        
    }

    public ImageRecord(SharedData s) {
        
        this.guid = new Guid();
        this.altGuid = new Guid();
    	    	
        // An attached record starts with bmpDecoder and a reference count of 1.
        attach(s, bmpDecoder, 1);        
    }
    
    private ImageRecord() {
    	
    	this.guid = new Guid();
    	this.altGuid = new Guid();
    }

    public int nextRefCount() {
    	// Pre-increment, so a count of 0 returns 1.
    	return ++refCount;
    }

    @Override
    public void clear() {
    
	    decoder = EMPTY_DECODER;

    		code = 0;   
            refCount = 0;
            
            // The Guid objects are cleared in place rather than replaced, so references handed out
            // by getGuid see the cleared value.
            guid.clear();
            altGuid.clear();
            
            name = null;                                
            data = null;                                

            extended = false;
            heightEmu = 0;
            widthEmu = 0;
            hash = 0;

            // The shared data is cleared but stays linked, so isShared is still true afterwards.
            if(isShared()) {
                shared.clear();
            }
    }

    @Override
    public Copyable newInstance(EvalContext c) { 
    	return new ImageRecord();
    }
    
    @Override
    public int compare(CellSink v, EvalContext c) {

    	    ImageRecord g = (ImageRecord) v;

        // Two shared records are equal when their shared GUIDs match; otherwise decoder identity,
        // format code and data must all match. The result is 0 for equal and 1 for different,
        // never negative.
        if(this.isShared() && g.isShared()) {
            return shared.guid.sameAs(g.shared.guid) ? 0 : 1;
        }

    		return this.decoder == g.decoder && code == g.code && sameData(g) ? 0 : 1;                 
    }

    @Override
    public void copy(CellSink v, EvalContext c) {

    	    ImageRecord g = (ImageRecord) v;

	     	decoder = g.decoder;
    		code = g.code;
            refCount = g.refCount;

            // The GUIDs are copied into this record's own objects, while name and shared are taken
            // as the same references.
            guid.copyFrom(g.guid);
            altGuid.copyFrom(g.altGuid);
						            
            extended = g.extended;
            
            name = g.name;
            
            widthEmu = g.widthEmu;
            heightEmu = g.heightEmu;
            width = g.width;
            height = g.height;
            hash = g.hash;

            // setData duplicates the buffer, so the two records share the bytes but keep separate
            // positions.
            setData(g.data);
            shared = g.shared;                         
    }
        
    @Override
    public int hashCode() {            
        return isShared() ? shared.hashCode() : (int) hash;
    }

    public DecodedImage decode(CellArray a)
    {
    	  // The first CellArray passed in creates the image; later arguments are ignored.
    	  if(decoded == null) {    		    	  
    		    decoded = a.create(data, decoder);
    	  }
    	  
    	  return decoded;
    }

    public DecoderRegistry getDecoder() {
        return decoder;
    }

    public byte[] getBytes() {
    	  if(isShared()) {
    		    // Shared bytes take precedence; otherwise the whole backing array of the buffer is
    		    // returned.
    		    return shared.bytes;
    	  }
    	  
    	  if(data != null) {           
    		    return data.array();
    	  }        

        return null;
    }
        
    public ByteBuffer getBuffer() {
        return data;
    }
    
    public Guid getGuid() {
    
        if(isShared()) {
            return shared.guid;
        }
        
        return guid;
    }
    
    public Guid getAltGuid() {
    
        // When shared, this returns the same shared GUID as getGuid.
        if(isShared()) {
            return shared.guid;
        }
        
        return altGuid;
    }

    public boolean isDefaultDecoder() {
        return decoder == EMPTY_DECODER;
    }
    
    public boolean isKnownFormat() {
    	  return isInfoFactory(decoder);
    }
    
    public static boolean isInfoFactory(DecoderRegistry d) {
        return d instanceof InfoFactory;
    }
                    
    public boolean isReferenced() {
    	  return refCount > 0;    	  	  
    }
        
    public void resetRefs() {
        refCount = 0;
    }

    @Override
    public String toString() {
    	  return super.toString();
    }

    String getName() {

        if(isShared()) {
            return null;
        }

        return name;
    }
    
    SharedData getSharedData() {       
        return isShared() ? shared : null;      
    }

    void attach(SharedData shared, DecoderRegistry decoder, int ref) {
                       
        // A null argument leaves the record unchanged.
        if(shared == null) return;
                
        this.shared = shared;
        this.decoder = decoder;
        this.refCount = ref;
        
        // id follows the shared ordinal, and the hash is recomputed from the shared bytes.
        this.id = shared.ordinal;
        computeHash();
    }

    void setShared(SharedData s) {
        // Only sets the link; unlike attach, it leaves decoder, refCount, id and hash as they are.
        this.shared = s;
    }

    private boolean sameData(ImageRecord g) {

    	// Equal hashes are checked before the contents; ByteBuffer.equals compares remaining
    	// bytes, and if either buffer is null both must be null.
    	if(hash == g.hash) {
                    		        
            if(data != null && g.data != null) {
            	return data.equals(g.data);
            }
            	
            return this.data == g.data;
        }

        return false;                
    }

    private void setData(ByteBuffer d) {

        if(d == null) {
            data = null;
        }
        else {                
            data = d.duplicate();
        }        
    }

    private void computeHash() {
                
        if(isShared()) {
                                    
            CRC32 c = new CRC32();
            c.update(shared.bytes, 0, shared.bytes.length);

            hash = c.getValue();
        }

        else if(data != null) {                                         
            CRC32 c = new CRC32();
            // Hashes limit() bytes starting at the array offset of the backing array.
            c.update(data.array(), data.arrayOffset(), data.limit());

            hash = c.getValue();
        }

        else {
            hash = 0;
        }                
    }
    
    public boolean isShared() {
        return shared != null;
    }

    private void init(ByteBuffer b, DecoderRegistry decoder, String name, short code,
            int refCount, Guid g1, Guid g2, boolean extended, int id) {

            this.data = b;                                    

            computeHash();
                
            this.decoder = decoder;
    	    	
		    // Any exception from createInfo or its getters sets the EMU sizes to 0; the pixel
		    // sizes keep their earlier values.
		    try {                    		    
			    ImageInfo f = decoder.createInfo(b);

                this.widthEmu = f.getWidthEmu();
                this.heightEmu = f.getHeightEmu();

			    this.width = f.getWidth();
		        this.height = f.getHeight();

		    } catch (Exception e) {
            	    heightEmu = widthEmu = 0;
            }
            
            this.name = name;
    		this.code = code;
            this.refCount = refCount;

            // The passed GUID objects replace the ones made in the constructor.
            this.guid = g1;
            this.altGuid = g2;
            
            this.extended = extended;
            this.id = id;
    }

    /**
     * Index of this image's decoder in the decoder
     * table, 1 if it is not found there.
     */
    public int decoderIndex()
    {
		int index = 1;
		   
		// The table is scanned from the end, so if the decoder appears more than once the highest
		// index is returned.
		for (int i = DECODERS.length; i-- > 0;) {
			if (DECODERS[i] == this.decoder) {
				index = i;
				break;
			}
		}

		return index;
    }
    public short formatCode(int index)
    {            
        short n;

        // Indexes 1 to 7 map to -4071 through -4065; any other index gives -4072.
        switch (index)
        {
            case 1:
                n = -4071;
                break;
            case 2:
                n = -4070;
                break;
            case 3:
                n = -4069;
                break;
            case 4:
                n = -4068;
                break;
            case 5:
                n = -4067;
                break;
            case 6:
                n = -4066;
                break;
            case 7:
                n = -4065;
                break;
            default:
                n = -4072;
                break;
        }

        return n;
    }
    public short flagsFor(int index)
    {                    
        short flags;

        switch(index)
        {
            case 1:
                flags = (short) 0;
                break;
            case 2:
                flags = (short) 980;
                break;
            case 3:
                flags = (short) 534;
                break;
            case 4:
                flags = (short) 1346;
                break;
            case 5:
                flags = (short) 1130;
                break;
            case 6:
                flags = (short) 1760;
                break;
            case 7:
                flags = (short) 1960;
                break;
            default:
                flags = (short) 0;
                break;
        }

        // For example, index 2 with extended set gives 980 | 1 = 981, which write then shifts left
        // by 4 to 15696.
        if(extended) flags |= 0x01;

        return flags;
    }
    public void writeBody(int code, ByteBuffer b) {
                            
        switch(code)
        {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                   
                // Only indexes 2 to 7 write GUIDs and the optional id byte before the image bytes;
                // any other index writes the bytes alone.
                b.put(getAltGuid().bytes);                        

                if(extended) b.put(getGuid().bytes);

                if(!isKnownFormat()) b.put((byte) id);

                break;
            default:
                break;
        }  
        
        b.put(getBytes());
    }

    public void writeBody(int code, GrowableBuffer b) {        
        // Makes room for the image bytes plus a fixed 33 bytes before writing into the underlying
        // buffer.
        b.ensureRemaining(33 + getBytes().length);  
        writeBody(code, b.getBuffer());
    }

public boolean isExtended() {
	return extended;
}

public void write(RecordWriter m) {
  
		  int index = decoderIndex();
		
		short fc = formatCode(index);
		short flags = flagsFor(index);
				
	    short type = 0x186;
		
		
		// The record size is computed before writing: 8 bytes, the alternate GUID, the main GUID
		// if extended, one id byte for formats that are not known, and the image bytes.
		int size = 8 + getAltGuid().toBytes().length + (isExtended() ? getGuid().toBytes().length : 0) +
		        (isKnownFormat() ? 0 : 1) + getBytes().length; 
		
		ByteBuffer b = m.beginRecord(type, size);        
		
		b.putShort((short) (flags << 4));
		b.putShort(fc);
		
		// The length field is written at t with an absolute put once the body length is known; its
		// value counts only the bytes after the field.
		int t = b.position();
		
		// reserve the length field, filled in after the body is written
		ByteBuffers.advance(b, 4);
		int g = b.position();
		
		writeBody(index, b);
		
		b.putInt(t, b.position() - g);  
		
		// endRecord receives the same buffer and type that beginRecord used.
		m.endRecord(type, b);
		}
	/**
	 * Set only through setForced; nothing else in this class reads it.
	 */
	boolean forced = false;
public boolean isForced()
{
	return this.forced;
}
public void setForced(boolean forced)
{
	this.forced = forced;
}
public byte[] getRawBytes()
{
	return this.rawBytes;
}
public void setRawBytes(byte[] bytes)
{
	this.rawBytes = bytes;
}
byte[] rawBytes;
public int index;
}

/*
 * Reads and writes a binary format on a Netty ByteBuf: fixed-width primitives, length-prefixed
 * UTF-8 strings, counted lists and maps, and tagged objects whose short tag selects a codec from a
 * static registry. Bare values are written with no tag, and the reader must ask for the same class
 * in the same order. List and map elements and Bean objects carry a tag and are decoded through
 * the registry. The registry must be filled before any tagged call.
 */
package com.teltetec.sdk.network.serialize;

import com.teltetec.sdk.common.payload.SessionBean;

import io.netty.buffer.ByteBuf;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ObjectIO extends ObjectRegist {
	private static final Charset CHARSET = Charset.forName("utf8");
	/**
	 * Shared by every ObjectIO instance and filled through Regist; a HashMap, so a later Regist of
	 * the same tag replaces the earlier codec.
	 */
	private static final Map<Short,ObjectCodec> CODEC_MAP = new HashMap<Short,ObjectCodec>();
	public static final void Regist(short type,ObjectCodec codec){
		CODEC_MAP.put(type, codec);
	}
	public static final ObjectCodec GetCodec(short type){
		return CODEC_MAP.get(type);
	}
	/**
	 * Each read or write moves the buffer's reader or writer index, so reads must follow the exact
	 * order the values were written in.
	 */
	ByteBuf buf;
	public ObjectIO(ByteBuf buf){
		this.buf = buf;
	}
	
	public interface Bean{
		short type();
	}
	
	public byte readByte(){
		return buf.readByte();
	}
	public void writeByte(byte val){
		buf.writeByte(val);
	}
	public short readShort(){
		return buf.readShort();
	}
	public void writeShort(short val){
		buf.writeShort(val);
	}
	public int readInt(){
		return buf.readInt();
	}
	public void writeInt(int val){
		buf.writeInt(val);
	}
	public long readLong(){
		return buf.readLong();
	}
	public void writeLong(long val){
		buf.writeLong(val);
	}
	public float readFloat(){
		return buf.readFloat();
	}
	public void writeFloat(float val){
		buf.writeFloat(val);
	}
	public double readDouble(){
		return buf.readDouble();
	}
	public void writeDouble(double val){
		buf.writeDouble(val);
	}
	public String readString(){
		// The prefix is a signed 16-bit byte count, and 0 stands for null, so an empty string
		// written by writeString comes back as null.
		final short len = buf.readShort();
		if(0 == len){
			return null;
		}else{
			checkLength(len, buf.readableBytes());
			final byte[] bytes = new byte[len];
			buf.readBytes(bytes);
			return new String(bytes,CHARSET);
		}
	}
	/**
	 * Rejects negative counts, for example a prefix of 0x8000 read as -32768, and counts larger
	 * than the bytes that remain.
	 */
	private static void checkLength(int len, int available){
		if(len < 0 || len > available){
			throw new IndexOutOfBoundsException("length " + len + " out of range, available " + available);
		}
	}
	public void writeString(String val){
		if(null == val){
			buf.writeShort(0);
		}else{
			// The prefix counts UTF-8 bytes, not chars: "é" is written as prefix 2 followed by two
			// bytes.
			final byte[] bytes = val.getBytes(CHARSET);
			buf.writeShort(bytes.length);
			buf.writeBytes(bytes);
		}
	}
	public List<Object> readArray(){
		final short len = this.readShort();
		if(0 == len){
			return null;
		}else{
			// With Integer.MAX_VALUE as the bound, this only rejects a negative count.
			checkLength(len, Integer.MAX_VALUE);
			// The initial capacity is capped by the remaining bytes, so a large claimed count does
			// not reserve a large list before any element is read.
			final List<Object> array = new ArrayList<Object>(Math.min(len, buf.readableBytes()));
			for(int i=0;i<len;++i){
				array.add(this.readObject());
			}
			return array;
		}
	}
	public void writeArray(List<?> array){
		if(null == array){
			this.writeShort((short)0);
		}else{
			int len = array.size();
			this.writeShort((short)len);
			for(int i=0;i<len;++i){
				this.writeElement(array.get(i));
			}
		}
	}
	public Map<Object,Object> readMap(){
		final short len = this.readShort();
		if(0 == len){
			return null;
		}else{
			// Only rejects a negative count. Each entry is a tagged key followed by a tagged
			// value, and a repeated key keeps the last value read.
			checkLength(len, Integer.MAX_VALUE);
			final Map<Object,Object> map = new HashMap<Object,Object>(Math.min(len, buf.readableBytes()));
			for(int i=0;i<len;++i){
				map.put(this.readObject(), this.readObject());
			}
			return map;
		}
	}
	public void writeMap(Map<?,?> map){
		if(null == map){
			this.writeShort((short)0);
		}else{
			final int len = map.size();
			this.writeShort((short)len);
			final Iterator<?> it = map.entrySet().iterator();
			while(it.hasNext()){
				@SuppressWarnings("unchecked")
				final Map.Entry<Object,Object> entry = (Map.Entry<Object,Object>)it.next();
				this.writeElement(entry.getKey());
				this.writeElement(entry.getValue());
			}
		}
	}
	/**
	 * readArray and readMap read each element with the tagged readObject(), so a number or string
	 * element gets its built-in tag before its untagged value.
	 */
	private void writeElement(Object obj){
		if(obj instanceof Byte){
			this.writeShort(ObjectCodec.ByteCodec.TYPE);
		}else if(obj instanceof Short){
			this.writeShort(ObjectCodec.ShortCodec.TYPE);
		}else if(obj instanceof Integer){
			this.writeShort(ObjectCodec.IntCodec.TYPE);
		}else if(obj instanceof Long){
			this.writeShort(ObjectCodec.LongCodec.TYPE);
		}else if(obj instanceof String){
			this.writeShort(ObjectCodec.StringCodec.TYPE);
		}
		// Other values get no tag here; a Bean, or null, writes its own tag in writeObject(Bean).
		this.writeObject(obj);
	}
	
	public Object readObject(){
		Object o = null;
		try{
			// A tag of 0 is what writeObject(Bean) writes for null, so the result stays null.
			final short type = this.readShort();
			if(type != 0){
				ObjectCodec codec = CODEC_MAP.get(type);
				o = codec.decode(this);
			}
		}catch(Exception ex){
			// unknown type or short buffer: the result stays null
		}
		
		return o;
	}
	/**
	 * Reads a bare value for the same classes that writeObject writes without a tag; any other
	 * class is read as a tagged object.
	 */
	public Object readObject(Class<?> clazz){
		if(clazz == Byte.class){
			return this.readByte();
		}else if(clazz == Short.class){
			return this.readShort();
		}else if(clazz == Integer.class){
			return this.readInt();
		}else if(clazz == Long.class){
			return this.readLong();
		}else if(clazz == Float.class){
			return this.readFloat();
		}else if(clazz == Double.class){
			return this.readDouble();
		}else if(clazz == String.class){
			return this.readString();
		}else if(clazz == List.class){
			return this.readArray();
		}else if(clazz == Map.class){
			return this.readMap();
		}else{
			return this.readObject();
		}
	}
	
	public void writeObject(Object obj){
		if(obj instanceof Byte){
			this.writeByte((Byte)obj);
		}else if(obj instanceof Short){
			this.writeShort((Short)obj);
		}else if(obj instanceof Integer){
			this.writeInt((Integer)obj);
		}else if(obj instanceof Long){
			this.writeLong((Long)obj);
		}else if(obj instanceof Float){
			this.writeFloat((Float)obj);
		}else if(obj instanceof Double){
			this.writeDouble((Double)obj);
		}else if(obj instanceof String){
			this.writeString((String)obj);
		}else if(obj instanceof List){
			this.writeArray((List<?>)obj);
		}else if(obj instanceof Map){
			this.writeMap((Map<?,?>)obj);
		}else{
			// null also reaches this branch, because instanceof is false for null, and is written
			// as tag 0.
			this.writeObject((Bean)obj);
		}
	}
	public void writeObject(Bean obj){
		if(null == obj){
			this.writeShort((short)0);
		}else{
			// Writes the tag first, then the codec writes the body; a tag with no registered codec
			// throws NullPointerException after the tag has been written.
			final short type = obj.type();
			final ObjectCodec codec = CODEC_MAP.get(type);
			this.writeShort(type);
			codec.encode(this,obj);
		}
	}
	
	
	/**
	 * Reads the layout written by writeSessionBeanTree. For {7:{42:b}}, it reads short 1 (groups),
	 * short 1 (entries), int 7, long 42, then b as a tagged object. A tag that cannot be decoded
	 * stores null for that key.
	 */
	public Map<Integer, Map<Long, SessionBean>> readSessionBeanTree() {
        final short len = this.readShort();
        if (0 == len) {
            return null;
        } else {
            final Map<Integer, Map<Long, SessionBean>> map = new HashMap<>();
            for (int i = 0; i < len; ++i) {
                // In each group the entry count comes before the int key, so it is read first.
                int size = this.readShort();
                int type = this.readInt();
                Map<Long, SessionBean> user_map = new HashMap<>();
                for(int j = 0; j < size; j++){
                	user_map.put(Long.valueOf(this.readLong()), (SessionBean)this.readObject());
                }
                map.put(type, user_map);
            }
            return map;
        }
	}
	/**
	 * A group count or entry count above 32767 does not fit the short prefix.
	 */
	public void writeSessionBeanTree(Map<Integer, Map<Long, SessionBean>> map) {
        if (null == map) {
            this.writeShort((short) 0);
        } else {
            final int len = map.size();
            this.writeShort((short) len);
            final Iterator<Map.Entry<Integer, Map<Long, SessionBean>>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry<Integer, Map<Long, SessionBean>> entry = it.next();
                // The entry count is written before the group key to match the read order in
                // readSessionBeanTree.
                this.writeShort((short)entry.getValue().size());
                this.writeInt(entry.getKey());
                final Iterator<Map.Entry<Long, SessionBean>> user_it = entry.getValue().entrySet().iterator();
                while(user_it.hasNext()){
                	Map.Entry<Long, SessionBean> user_entry = user_it.next();
                	this.writeLong(user_entry.getKey().longValue());
                	this.writeObject(user_entry.getValue());
                }
            }
        }
	}

}

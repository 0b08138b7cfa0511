/*
 * Defines the encode/decode contract that ObjectIO uses for tagged values, plus one shared
 * instance each for boxed Byte, Short, Integer, Long and String. Each codec has a short TYPE tag.
 * ObjectIO writes that tag, then hands the stream to the codec, which writes or reads only the
 * bare value. Encoding casts its argument, so passing the wrong boxed type throws
 * ClassCastException.
 */
package com.teltetec.sdk.network.serialize;

public interface ObjectCodec {
	void encode(ObjectIO out,Object obj);
	Object decode(ObjectIO in);
	
	public static final class ByteCodec implements ObjectCodec {
		/**
		 * Tags start at 1 because ObjectIO reads tag 0 as null.
		 */
		public static final short TYPE = 1;
		public static final ByteCodec CODEC = new ByteCodec();
		@Override
		public void encode(ObjectIO out,Object obj){
			out.writeByte((Byte)obj);
		}
		@Override
		public Object decode(ObjectIO in){
			return Byte.valueOf(in.readByte());
		}
	}
	public static final class ShortCodec implements ObjectCodec {
		public static final short TYPE = 2;
		public static final ShortCodec CODEC = new ShortCodec();
		@Override
		public void encode(ObjectIO out,Object obj){
			out.writeShort((Short)obj);
		}
		@Override
		public Object decode(ObjectIO in){
			return Short.valueOf(in.readShort());
		}
	}
	public static final class IntCodec implements ObjectCodec {
		public static final short TYPE = 3;
		public static final IntCodec CODEC = new IntCodec();
		@Override
		public void encode(ObjectIO out,Object obj){
			out.writeInt((Integer)obj);
		}
		@Override
		public Object decode(ObjectIO in){
			return Integer.valueOf(in.readInt());
		}
	}
	public static final class LongCodec implements ObjectCodec {
		public static final short TYPE = 4;
		public static final LongCodec CODEC = new LongCodec();
		@Override
		public void encode(ObjectIO out,Object obj){
			out.writeLong((Long)obj);
		}
		@Override
		public Object decode(ObjectIO in){
			return Long.valueOf(in.readLong());
		}
	}
	public static final class StringCodec implements ObjectCodec {
		public static final short TYPE = 5;
		public static final StringCodec CODEC = new StringCodec();
		@Override
		public void encode(ObjectIO out,Object obj){
			out.writeString((String)obj);
		}
		@Override
		public Object decode(ObjectIO in){
			return in.readString();
		}
	}
	
}

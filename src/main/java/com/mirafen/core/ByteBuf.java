/*
 * Growable byte buffer with one cursor shared by reads and writes of fixed-width integers and raw
 * bytes, little-endian unless setBigEndian is called. Reads advance the cursor and are checked
 * against limit, while writes grow the backing array in growStep steps and resize moves limit to
 * the new length. The bytes around the cursor can be checksummed with CRC32 or replaced by their
 * Deflate-compressed form.
 */
package com.mirafen.core;

import java.util.zip.CRC32;
import java.util.zip.Deflater;

final public class ByteBuf
{
	private byte[] buffer;
	private int position;
	private int growStep;
	private int limit;
	private boolean littleEndian = true;

	public ByteBuf(int size, int step)
	{
		buffer = new byte[size];
		growStep = step;
		position = 0;
		limit = size;
	}

	public ByteBuf(byte[] buf, int step)
	{
		buffer = buf;
		growStep = step;
		position = 0;
		limit = buf.length;
	}

	public void setBigEndian()
	{
		littleEndian = false;
	}

	public int remaining()
	{
		return limit - position;
	}

	public void skip(int size)
	{
		position += size;
		if( position > limit )
		{
			throw new ArrayIndexOutOfBoundsException();
		}
	}

	/**
	 * Assembles len bytes from the cursor, and an int holds at most 4; bytes 01 02 with len 2 give
	 * 0x0201 little-endian and 0x0102 big-endian.
	 */
	public int readInt(int len)
	{
		int value = 0;
		if( littleEndian )
		{
			for( int i = 0; i < len; i++ )
			{
				value |= (buffer[position++] & 0xFF) << ( i * 8 );
			}
		}
		else
		{
			for( int i = len; i-- > 0; )
			{
				value |= (buffer[position++] & 0xFF) << ( i * 8 );
			}
		}
		if( position > limit )
		{
			throw new ArrayIndexOutOfBoundsException();
		}
		return value;
	}

	public void readBytes(byte[] buf, int len)
	{
		System.arraycopy(buffer, position, buf, 0, len);
		position += len;
		if( position > limit )
		{
			throw new ArrayIndexOutOfBoundsException();
		}
	}
	public void readBytes(byte[] buf, int offset, int len)
	{
		System.arraycopy(buffer, position, buf, offset, len);
		position += len;
		if( position > limit )
		{
			throw new ArrayIndexOutOfBoundsException();
		}
	}

	/**
	 * Gives buf a fresh array of exactly len bytes, a zero cursor and this buffer's byte order,
	 * then fills it from this cursor, which advances by len.
	 */
	public void readInto(ByteBuf buf, int len)
	{
		buf.buffer = new byte[len];
		buf.position = 0;
		buf.limit = len;
		buf.littleEndian = littleEndian;
		readBytes(buf.buffer, len);
	}

	public void writeInt(int value, int len)
	{
		// Grows in whole growStep steps until the write fits; length 16, step 8, position 14 and
		// len 4 give a new length of 24.
		if( position + len > buffer.length )
		{
			int newSize = buffer.length;
			do
			{
				newSize += growStep;
			} while( position + len > newSize );
			resize(newSize);
		}
		if( littleEndian )
		{
			for( int i = 0; i < len; i++ )
			{
				buffer[position++] = (byte)(( value >> ( i * 8 ) ) & 0xFF);
			}
		}
		else
		{
			for( int i = len; i-- > 0; )
			{
				buffer[position++] = (byte)(( value >> ( i * 8 ) ) & 0xFF);
			}
		}
	}

	public void writeBytes(byte[] buf)
	{
		writeBytes(buf, 0, buf.length);
	}

	public void writeBytes(byte[] buf, int len)
	{
		writeBytes(buf, 0, len);
	}

	public void writeBytes(byte[] buf, int offset, int len)
	{
		if( position + len  > buffer.length )
		{
			int newSize = buffer.length;
			do
			{
				newSize += growStep;
			} while( position + len > newSize );
			resize(newSize);
		}
		System.arraycopy(buf, offset, buffer, position, len);
		position += len;
	}

	/**
	 * Reads buf2's raw array at the given offset, ignoring buf2's own cursor.
	 */
	public void writeBuffer(ByteBuf buf2, int offset, int len)
	{
		writeBytes(buf2.buffer, offset, len);
	}

	public int position()
	{
		return position;
	}

	public void setPosition(int pos)
	{
		if( pos > limit )
		{
			throw new ArrayIndexOutOfBoundsException();
		}
		position = pos;
	}

	public void resize(int size)
	{
		byte[] nb = new byte[size];
		// Shrinking truncates the data and clamps the cursor to the new size.
		System.arraycopy(buffer, 0, nb, 0, buffer.length >= size ? size : buffer.length);
		buffer = nb;
		if( position > size )
		{
			position = size;
		}
		limit = size;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	/**
	 * A positive len covers len bytes from the cursor onward, a negative len the -len bytes just
	 * before it; cursor 10 with len -4 covers bytes 6 to 9.
	 */
	public long checksumFromEnd(int len)
	{
		return len >= 0 ? crc32(position, len) : crc32(position+len, -len);
	}

	public long crc32(int offset, int len)
	{
		CRC32 check = new CRC32();
		check.update(buffer, offset, len);
		return check.getValue();
	}

	public void deflateTail(int len) throws Exception
	{
		Deflater defl = new Deflater(Deflater.BEST_COMPRESSION);
		// Rewinds over the tail so that the compressed bytes overwrite it and the cursor ends just
		// past them.
		position -= len;
		defl.setInput(buffer, position, len);
		defl.finish();
		int step = 64;
		byte[] outdata = new byte[len+step];
		int size = 0;
		do
		{
			size += defl.deflate(outdata, size, outdata.length - size);
			if (defl.finished())
			{
				break;
			}
			byte[] outbuf = new byte[outdata.length + step];
			System.arraycopy(outdata, 0, outbuf, 0, size);
			outdata = outbuf;
		}
		while (true);
		// The tail is overwritten only after the deflater has consumed all of its input and
		// released its native resources.
		defl.end();
		writeBytes(outdata, 0, size);
	}

}

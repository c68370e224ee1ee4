package melrobex.sbw2d.service;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Object that allows to read/write from a communication stream.
 * <p>It is based on both {@link DataInputStream} and {@link DataOutputStream}, but it adds some important features such as methods for "protocol classes" blocks.</p>
 */
public final class DataStream {

	private DataOutputStream out;
	private DataInputStream in;
	private Lock lock = new ReentrantLock();
	private byte dataStreamType = 0;
	
	/**
	 * Create a DataStream based on a Socket (basically a connection stream).
	 * 
	 * @param socket The socket to build the stream on.
	 * @throws IOException If an I/O error occurs.
	 */
	public DataStream(Socket socket) throws IOException {
		out = new DataOutputStream(socket.getOutputStream());
		in = new DataInputStream(socket.getInputStream());
		dataStreamType = 1;
	}
	
	/**
	 * Create a DataStream based on a File (basically a file stream).
	 * 
	 * @param file The file to build the stream on.
	 * @param output True if you want to write the file, false if you want to read it.
	 * @throws IOException If an I/O error occurs.
	 */
	public DataStream(File file, boolean output) throws IOException {
		if (file.isDirectory()) {
			throw new IOException("Unable to open a DataStream on a directory!");
		}
		if (!file.exists()) {
			// A bare file name has no parent directory to create
			File parent = file.getParentFile();
			if (parent != null)
				parent.mkdirs();
			file.createNewFile();
		}
		if (output)
			out = new DataOutputStream(new FileOutputStream(file));
		else
			in = new DataInputStream(new FileInputStream(file));
		dataStreamType = 2;
	}
	
	/**
	 * Get the DataStream type.
	 * <p>1 means it's based on a Socket (basically a connection stream).<br>
	 * 2 means it's based on a File (basically a file stream).</p>
	 * <p>Note: if it equals 0 it means it has been finalized!</p>
	 * 
	 * @return The type of DataStream.
	 */
	public byte getDataStreamType() {
		return dataStreamType;
	}
	
	/**
	 * Finalize the stream and close the underlying streams.
	 * 
	 * @throws IOException If an I/O error occurs.
	 */
	@Override
	public void finalize() throws IOException {
		dataStreamType = 0;
		IOException e1 = null;
		IOException e2 = null;
		try {
			if (out != null)
				out.close();
		}
		catch (IOException e) {
			e1 = e;
		}
		try {
			if (in != null)
				in.close();
		}
		catch (IOException e) {
			e2 = e;
		}
		if (e1 != null && e2 != null)
			throw new IOException("Double exception while closing both input and output streams!");
		else if (e1 != null)
			throw e1;
		else if (e2 != null)
			throw e2;
	}
	
	/**
	 * Test if there are pending requests on this stream.
	 * 
	 * @return True if there is at least one unresolved request on this stream.
	 * @throws IOException If an I/O error occurs.
	 */
	public boolean isPendingRequest() throws IOException {
		return in.available() > 0;
	}
	
	//POST/GET OBJECT
	
	/**
	 * Post a null-terminated string into the stream.
	 * 
	 * @param object Object to post.
	 * @throws IOException If an I/O error occurs.
	 */
	public void postObject(Object object) throws IOException {
		if (object != null)
			out.writeChars(object.toString());
		out.writeChar(0);
	}
	
	/**
	 * Read a null-terminated string from the stream.
	 * 
	 * @return The string requested, to be used to create objects.
	 * @throws IOException If an I/O error occurs.
	 */
	public String getObject() throws IOException {
		String string = "";
		while (true) {
			char input = in.readChar();
			if (input != 0)
				string += input;
			else
				return string;
		}
	}
	
	//POST/GET REQUEST
	
	/**
	 * Send a communication starter request on the stream.
	 * <p>Basically this method is to be used on a client request. This acquires the lock on the stream before the communication starts.</p>
	 * 
	 * @param request Communication starter request.
	 * @throws IOException If an I/O error occurs.
	 */
	public void postRequest(byte request) throws IOException {
		lock.lock();
		out.writeByte(request);
	}
	
	/**
	 * Receive a communication starter request from the stream.
	 * <p>Basically this method is to be used on a server request.</p>
	 * 
	 * @return The communication request.
	 * @throws IOException If an I/O error occurs.
	 */
	public byte getRequest() throws IOException {
		return in.readByte();
	}
	
	/**
	 * Mark the current communication block as ended.
	 * <p>Basically this method is to be used on a client request. This releases the lock on the stream after the communication ends.</p>
	 */
	public void endRequest() {
		lock.unlock();
	}
	
	//POST/GET CLASS
	
	/**
	 * Post a {@link Streamable} object, static part only.
	 * 
	 * @param object {@link Streamable} object static part to send.
	 * @throws IOException If an I/O error occurs.
	 */
	public void postStatic(Streamable object) throws IOException {
		if (object == null) {
			out.writeBoolean(false);
		}
		else {
			out.writeBoolean(true);
			object.postStatic(this);
		}
	}
	
	/**
	 * Post a {@link Streamable} object, dynamic part only.
	 * 
	 * @param object {@link Streamable} object dynamic part to send.
	 * @throws IOException If an I/O error occurs.
	 */
	public void postDynamic(Streamable object) throws IOException {
		if (object == null) {
			out.writeBoolean(false);
		}
		else {
			out.writeBoolean(true);
			object.postDynamic(this);
		}
	}
	
	/**
	 * Post a {@link Streamable} object, both static and dynamic parts.
	 * 
	 * @param object {@link Streamable} object complete to send.
	 * @throws IOException If an I/O error occurs.
	 */
	public void post(Streamable object) throws IOException {
		if (object == null) {
			out.writeBoolean(false);
		}
		else {
			out.writeBoolean(true);
			object.postStatic(this);
			object.postDynamic(this);
		}
	}

	/**
	 * Receive a {@link Streamable} object, static part only.
	 * <p>This method does not include any check for object nullity.</p>
	 * 
	 * @param object {@link Streamable} object static part to create.
	 * @return The object static part.
	 * @throws IOException If an I/O error occurs.
	 */
	public Streamable getStatic(Streamable object) throws IOException {
		if (in.readBoolean()) {
			object.getStatic(this);
			return object;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Receive a {@link Streamable} object, dynamic part only.
	 * <p>This method does not include any check for object nullity or .getStatic() method calling.</p>
	 * 
	 * @param object {@link Streamable} object dynamic part to update.
	 * @return The object data updated.
	 * @throws IOException If an I/O error occurs.
	 */
	public Streamable getDynamic(Streamable object) throws IOException {
		if (in.readBoolean()) {
			object.getDynamic(this);
			return object;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Receive a {@link Streamable} object, both static and dynamic parts.
	 * <p>This method does not include any check for object nullity.</p>
	 * 
	 * @param object {@link Streamable} object complete to create/update.
	 * @return The object updated.
	 * @throws IOException If an I/O error occurs.
	 */
	public Streamable get(Streamable object) throws IOException {
		if (in.readBoolean()) {
			object.getStatic(this);
			object.getDynamic(this);
			return object;
		}
		else {
			return null;
		}
	}
	
	//WRITE METHODS (wrapping DataOutputStream methods)
	
	/**
	 * Write a boolean to the underlying output stream as a 1-byte value. The value true is written out as the value (byte)1; the value false is written out as the value (byte)0.
	 * <p>If no exception is thrown, the counter written is incremented by 1.</p>
	 * This method wraps java default DataOutputStream's writeBoolean()
	 * 
	 * @param o The boolean to be encoded and written to out as a 1-byte value.
	 * @throws IOException if the underlying stream throws an IOException.
	 */
	public void writeBoolean(boolean o) throws IOException {
		out.writeBoolean(o);
	}
	
	/**
	 * Write out a byte to the underlying output stream as a 1-byte value.
	 * <p>If no exception is thrown, the counter written is incremented by 1.</p>
	 * This method wraps java default DataOutputStream's writeByte()
	 * 
	 * @param o The byte value to be written.
	 * @throws IOException if the underlying stream throws an IOException.
	 */
	public void writeByte(byte o) throws IOException {
		out.writeByte(o);
	}
	
	/**
	 * Writes out the string to the underlying output stream as a sequence of bytes.
	 * <p>If no exception is thrown, the counter written is incremented by the length of s.</p>
	 * This method wraps java default DataOutputStream's writeBytes().
	 * 
	 * @param o String that contains the bytes to be written.
	 * @throws IOException if the underlying stream throws an IOException.
	 */
	public void writeBytes(String o) throws IOException {
		out.writeBytes(o);
	}
	
	/**
	 * Write out a char value, which is written as a two byte quantity, high byte first, to the underlying output stream.
	 * <p>If no exception is thrown, the counter written is incremented by 2.</p>
	 * This method wraps java default DataOutputStream's writeChar()
	 * 
	 * @param o The char value to be written.
	 * @throws IOException if the underlying stream throws an IOException.
	 */
	public void writeChar(int o) throws IOException {
		out.writeChar(o);
	}
	
	/**
	 * Write out a string to the underlying output stream as a sequence of characters.
	 * <p>If no exception is thrown, the counter written is incremented by twice the length of s.</p>
	 * This method wraps java default DataOutputStream's writeChars()
	 * 
	 * @param o String value to be written.
	 * @throws IOException if the underlying stream throws an IOException.
	 */
	public void writeChars(String o) throws IOException {
		out.writeChars(o);
	}
	
	/**
	 * Write out a double value to the underlying output stream as an 8-byte quantity, high byte first.
	 * <p>If no exception is thrown, the counter written is incremented by 8.</p>
	 * This method wraps java default DataOutputStream's writeDouble()
	 * 
	 * @param o Double value to be written.
	 * @throws IOException if the underlying stream throws an IOException.
	 */
	public void writeDouble(double o) throws IOException {
		out.writeDouble(o);
	}
	
	/**
	 * Write out a float value to the underlying output stream as a 4-byte quantity, high byte first.
	 * <p>If no exception is thrown, the counter written is incremented by 4.</p>
	 * This method wraps java default DataOutputStream's writeFloat()
	 * 
	 * @param o Float value to be written.
	 * @throws IOException if the underlying stream throws an IOException.
	 */
	public void writeFloat(float o) throws IOException {
		out.writeFloat(o);
	}
	
	/**
	 * Write out an int value to the underlying output stream as a 4-byte quantity, high byte first.
	 * <p>If no exception is thrown, the counter written is incremented by 4.</p>
	 * This method wraps java default DataOutputStream's writeInt()
	 * 
	 * @param o Int value to be written.
	 * @throws IOException if the underlying stream throws an IOException.
	 */
	public void writeInt(int o) throws IOException {
		out.writeInt(o);
	}
	
	/**
	 * Write out a long value to the underlying output stream as an 8-byte quantity, high byte first.
	 * <p>If no exception is thrown, the counter written is incremented by 8.</p>
	 * This method wraps java default DataOutputStream's writeLong()
	 * 
	 * @param o Long value to be written.
	 * @throws IOException if the underlying stream throws an IOException.
	 */
	public void writeLong(long o) throws IOException {
		out.writeLong(o);
	}
	
	/**
	 * Write a short to the underlying output stream as a 2-byte quantity, high byte first.
	 * <p>If no exception is thrown, the counter written is incremented by 2.</p>
	 * This method wraps java default DataOutputStream's writeShort()
	 * 
	 * @param o Short value to be written.
	 * @throws IOException if the underlying stream throws an IOException.
	 */
	public void writeShort(int o) throws IOException {
		out.writeShort(o);
	}
	
	/**
	 * Write a string to the underlying output stream using modified UTF-8 encoding.
	 * This method wraps java default DataOutputStream's writeUTF()
	 * 
	 * @param o String value to be written in UTF-8 encoding.
	 * @throws IOException if the underlying stream throws an IOException.
	 */
	public void writeUTF(String o) throws IOException {
		out.writeUTF(o);
	}

	//READ METHODS (wrapping DataInputStream methods)
	
	/**
	 * Read one input byte and return true if that byte is nonzero, false if that byte is zero. This method is suitable for reading the byte written by the writeBoolean method of interface DataOutput.
	 * This method wraps java default DataInputStream's readBoolean().
	 * 
	 * @return the boolean value read.
	 * @throws IOException if the underlying stream throws an IOException.
	 */
	public boolean readBoolean() throws IOException {
		return in.readBoolean();
	}

	/**
	 * Reads and returns one input byte. The byte is treated as a signed value in the range -128 through 127, inclusive.
	 * <p>This method is suitable for reading the byte written by the writeByte method of interface DataOutput.</p>
	 * This method wraps java default DataInputStream's readByte().
	 * 
	 * @return The 8-bit value read.
	 * @throws IOException if the underlying stream throws an IOException.
	 */
	public byte readByte() throws IOException {
		return in.readByte();
	}
	  
	/**
	 * Reads a Unicode character from the input stream. This method reads two bytes from the input stream.
	 * <p>This method is suitable for reading bytes written by the writeChar method of interface DataOutput.</p>
	 * This method wraps java default DataInputStream's readChar().
	 * 	 
	 * @return The char value read.
	 * @throws IOException if the underlying stream throws an IOException.
	 */
	public char readChar() throws IOException {
		return in.readChar();
	}
	  
	/**
	 * Defines a double value read.
	 * <p>This method is suitable for reading bytes written by the writeDouble method of interface DataOutput.</p>
	 * This method wraps java default DataInputStream's readDouble().
	 * 
	 * @return The double value read.
	 * @throws IOException if the underlying stream throws an IOException.
	 */
	public double readDouble() throws IOException {
		return in.readDouble();
	}
	  
	/**
	 * Defines a float value read.
	 * <p>This method is suitable for reading bytes written by the writeFloat method of interface DataOutput.</p>
	 * This method wraps java default DataInputStream's readFloat().
	 * 
	 * @return The float value read.
	 * @throws IOException if the underlying stream throws an IOException.
	 */
	public float readFloat() throws IOException {
		return in.readFloat();
	}
	  
	/**
	 *  Defines a int value read.
	 *	<p>This method is suitable for reading bytes written by the writeInt method of interface DataOutput.</p>
	 * This method wraps java default DataInputStream's readInt().
	 * 
	 * @return The int value read.
	 * @throws IOException if the underlying stream throws an IOException.
	 */
	public int readInt() throws IOException {
		return in.readInt();
	}
	  
	/**
	 * Defines a long value read.
	 * <p>This method is suitable for reading bytes written by the writeLong method of interface DataOutput.</p>
	 * This method wraps java default DataInputStream's readLong().
	 * 
	 * @return The long value read.
	 * @throws IOException if the underlying stream throws an IOException.
	 */
	public long readLong() throws IOException {
		return in.readLong();
	}
	  
	/**
	 * Reads a signed 16-bit number from this stream.
	 * <p>This method is suitable for reading bytes written by the writeShort method of interface DataOutput.</p>
	 * This method wraps java default DataInputStream's readShort().
	 * 
	 * @return The short value read.
	 * @throws IOException if the underlying stream throws an IOException.
	 */
	public short readShort() throws IOException {
		return in.readShort();
	}

	/**
	 * Reads an unsigned 8-bit number from this stream.
	 * <p>This method is suitable for reading bytes written by the writeByte method of interface DataOutput.</p>
	 * This method wraps java default DataInputStream's readUnsignedByte().
	 * 
	 * @return The unsigned byte value read.
	 * @throws IOException if the underlying stream throws an IOException.
	 */
	public int readUnsignedByte() throws IOException {
		return in.readUnsignedByte();
	}
	  
	/**
	 * Reads an unsigned 16-bit number from this stream.
	 * <p>This method is suitable for reading bytes written by the writeShort method of interface DataOutput.</p>
	 * This method wraps java default DataInputStream's readUnsignedShort().
	 * 
	 * @return The unsigned short value read.
	 * @throws IOException if the underlying stream throws an IOException.
	 */
	public int readUnsignedShort() throws IOException {
		return in.readUnsignedShort();
	}
	  
	public String readUTF() throws IOException {
		return in.readUTF();
	}
	
}

package com.fendabex.pkard.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.spongycastle.util.io.BufferingOutputStream;

/**
 * Growable byte buffer. The data lies in mAllocated from mOffset for mDataLength bytes. mGet (read
 * position) and mWriteIndex (append position) are absolute indices into mAllocated, not offsets
 * from mOffset.
 */
public class PKBuffer {
	
	/**
	 * Standard base64 alphabet, indexed by a 6-bit value from 0 to 63.
	 */
	static byte BASE64_ALPHABET[] = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
		'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
		'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
		'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f',
		'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
		'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
		'w', 'x', 'y', 'z', '0', '1', '2', '3',
		'4', '5', '6', '7', '8', '9', '+', '/', };
	
	// diagnostics
	static String TAG = "PKBuffer";

	public int mDataLength;
	public byte mAllocated[];
	public int mAllocatedLength;
	int mOffset;
	int mWriteIndex;
	public int mGet;
	
	public PKBuffer() {
        mAllocated = new byte[0];
        mAllocatedLength = 0;
        mOffset = 0;
        mWriteIndex = 0;
        mGet = 0;
        mDataLength = 0;
	}
	
	/**
	 * Reserves capacity with no data. A negative size throws.
	 */
	public PKBuffer(int length) throws Exception {
		this.setEmpty();

		if (length < 0) {
			throw new Exception("Invalid size value!");
		}
		
		mAllocatedLength = length;
		mAllocated = new byte[mAllocatedLength];
		mDataLength = 0;
	}
	
  	/**
  	 * Copies the input, so later changes to the caller's array do not show up here.
  	 */
  	public PKBuffer(byte[] input_buffer) throws Exception {
	
  		this.setEmpty();
  		
		if (input_buffer == null) {
			throw new Exception("Input buffer is NULL!");
		}
		
		mAllocatedLength = input_buffer.length;
		mAllocated = new byte[mAllocatedLength];
		
		// complete the initialization of the entire PKBuffer 
		mDataLength = input_buffer.length;
		mWriteIndex = input_buffer.length;

	    System.arraycopy(input_buffer, 0, mAllocated, 0, input_buffer.length);
	}

  	/**
  	 * Keeps the bytes from offset to the end. For example, a 10-byte array with offset 4 gives 6
  	 * bytes. An offset past the end makes the array size negative, and NegativeArraySizeException
  	 * is thrown.
  	 */
  	public PKBuffer(byte[] input_buffer, int offset) throws Exception {
  		
  		this.setEmpty();
  		
		if (input_buffer == null) {
			throw new Exception("Input buffer is NULL!");
		}
		
        mAllocated = new byte[input_buffer.length - offset];
        mAllocatedLength = input_buffer.length - offset;
        
		// complete the initialization of the entire PKBuffer 
		mDataLength = input_buffer.length - offset;
		mWriteIndex = input_buffer.length - offset;

		// need to shift to offset
	    System.arraycopy(input_buffer, offset, mAllocated, 0, input_buffer.length - offset);
	}
  	
	/**
	 * Copies the whole allocated array, not just the data, so every index stays valid in the copy.
	 */
	public PKBuffer( PKBuffer copy ) throws Exception {
        
		mAllocatedLength = copy.mAllocatedLength;
		mDataLength = copy.mDataLength;

		mAllocated = new byte[mAllocatedLength];

	    System.arraycopy(copy.mAllocated, 0, mAllocated, 0, mAllocatedLength);

	    this.mOffset = copy.mOffset;
	    this.mGet = copy.mGet;
	    this.mWriteIndex = copy.mWriteIndex;
	    this.mDataLength = copy.mDataLength;
	}

	/**
	 * Length counts UTF-8 bytes, not characters. For example, "é" gives 2 bytes.
	 */
	public PKBuffer(String string) throws Exception {
		
		this.setEmpty();

		if (string == null) {
			throw new Exception("Input string is NULL!");
		}
		
		mAllocated = string.getBytes("UTF-8");
		mAllocatedLength = mAllocated.length;
		mOffset = 0;
		mWriteIndex = mAllocated.length;
		mGet = 0;
		mDataLength = mAllocatedLength;
	}

	/**
	 * Consumes bytes from the front by moving the offset forward. A request larger than the data
	 * leaves everything unchanged. For example, with offset 0 and length 10, adjust(4) gives
	 * offset 4 and length 6. The get and write indices are pulled up to the new offset if they
	 * were behind it.
	 */
	public int adjust(int delta_length) {
		
		if (delta_length > mDataLength) {
			return mDataLength;
		}
		
		// adjust offset by the length parameter
		mOffset += delta_length;
		
		// adjust get index
		if (mGet < mOffset) {
			mGet = mOffset;
		}
		
		// adjust write index
		if (mWriteIndex < mOffset) {
			mWriteIndex = mOffset;
		}
		
		// adjust the length of data in the buffer accounting for the change in offset
		mDataLength -= delta_length;

		return (mDataLength);
	}
	
	private int ensureCapacity(int insert_length) {
		
		if (insert_length > 0) {
			
			// callers ask for insert_length bytes past the end of the array, not of the data, so
			// the array grows even when the data is shorter than the array
			if (0 < insert_length) {
	
				// determine the new allocation size, adding 256 bytes when it is not a multiple of 256
				int allocation_length = mAllocatedLength+insert_length;
				// Rounds growth up by 256 unless the total is already a multiple of 256. For
				// example, 300 allocated plus 10 requested gives 310, which becomes 566.
				if((allocation_length & 0xFF) > 0)  {
					allocation_length += 256;
				}
			    
			    // save the offset to restore after reallocation
				int saveOffset = mOffset;
	
				// save the write index to restore after reallocation
				int saveWriteIndex = mWriteIndex;
				
			    // save the get index to restore after reallocation
				int saveGet = mGet;
				
			    // reallocate the buffer
				byte[] reallocated = (byte[]) MiscHelper.resizeArray(mAllocated, allocation_length);
				// If reallocation fails, the buffer is left unchanged and the current length is
				// returned.
				if (reallocated == null) {
					return mDataLength;
				}
				
				mAllocated = reallocated;
				mAllocatedLength = allocation_length;
				
				mOffset = saveOffset;
				
				mWriteIndex = saveWriteIndex;
				mGet = saveGet;
		    }
			else {
				mDataLength += insert_length;
			}
		}
		
		return mDataLength;
	}
	
	/**
	 * Failures, including a null array, are printed and swallowed, and nothing is appended.
	 */
	public void append(byte[] array_to_append) {
		try {
			this.append(array_to_append, array_to_append.length);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void append(byte[] array_to_append, int nLength) throws Exception {
		this.append(array_to_append, 0, nLength);
	}

	/**
	 * Appends the other buffer's data window, starting at its offset.
	 */
	public void append(PKBuffer buffer_to_append) {

		PKByteArray array = new PKByteArray();
		buffer_to_append.copyOut(array);

		// append to memory
		this.append(array.param);
	}
	
	/**
	 * Starts copying at the other buffer's get position. nLength is not checked against that
	 * buffer's data.
	 */
	public void append(PKBuffer buffer_to_append, int nLength) throws Exception {
		this.append(buffer_to_append.mAllocated, buffer_to_append.mGet, nLength);
	}
	
	/**
	 * Copies nLength bytes from array_to_append starting at index to the write index, then
	 * recomputes the data length from the write index. A non-positive nLength does nothing. After
	 * setEmpty this throws because mAllocated is null.
	 */
	public void append(byte[] array_to_append, int index, int nLength) throws Exception {
		
		if(mAllocated == null) {
			throw new Exception("Buffer not initialized!");
		}
		
		// append less than all bytes in buffer
		if ( nLength > 0 ) {
			
			// check if buffer needs to be extended
			if ((mWriteIndex + nLength) > mAllocatedLength) {
				
				// extend buffer to hold new bytes
				int allocation_length = mAllocatedLength + nLength;
				// The masked value equals the whole only when the total is below 256. For example,
				// 0 allocated plus 10 requested gives 10, which becomes 266.
				if((allocation_length & 0xFF) == allocation_length)  {
					allocation_length += 256;
				}
					    
			    // reallocate the buffer, only if the extension exceeds the available space
				if((mWriteIndex + nLength) >= mAllocatedLength) {
					this.ensureCapacity(allocation_length);
				}
			}
	
			// append buffer to memory
		    System.arraycopy(array_to_append, index, mAllocated, mWriteIndex, nLength);
		    
	        // increment the write index
			mWriteIndex += nLength;
				
	        // set the data length
	        mDataLength = mWriteIndex-mOffset;
		}
	}
	
	public void append( byte byte_to_append ) {
		
		byte[] array = { byte_to_append };
		
		try {
			this.append(array, 1);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// URL-encodes the string and appends its bytes
	public void appendData(String string, String csEncode)
	{		
		try {
			String strEncoded = URLEncoder.encode(string, csEncode);
			byte[] bytes = strEncoded.getBytes();
			this.append(bytes);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Decodes length() bytes starting at mOffset. Characters outside the alphabet, such as
	 * spaces and line breaks, are skipped. For example "TWE=" gives T=19, W=22, E=4, which decode
	 * to the two bytes 'M' and 'a'.
	 */
	public PKBuffer base64Decoded() {
		
		// where to receive the decoded data
		PKBuffer buffer = null;
		
		byte[] bytes = this.mAllocated;
		
		try {
			// to return decoded data (never larger than encoded data)
			buffer = new PKBuffer(this.length());	
		} 
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		byte decoded = 0;
    	short word_index = 0;
		int input_index = 0; 
		int input_length = this.length();
		byte[] decode_buffer = {0, 0, 0, 0};
		byte[] result_buffer = {0, 0, 0};
		boolean is_last_block = false;
		boolean is_invalid = false;
    	
    	// loop until we reach the end of our input buffer
    	while (input_index < input_length) 
    	{
			// set invalid to false
	    	is_invalid = false;
	    	
    		// get character from buffer
    		byte encoded = bytes[mOffset + input_index++];

    		// see if character is one of the base64 set
    		if ((encoded >= 'A') && (encoded <= 'Z')) {
    			decoded = (byte) (encoded - 'A');
    		}
    		else if ((encoded >= 'a') && (encoded <= 'z')) {
    			decoded = (byte) (encoded -'a' + 26);
    		}
    		else if ((encoded >= '0') && (encoded <= '9')) {
    			decoded = (byte) (encoded - '0' + 52);
    		}
    		else if (encoded == '+') { 
    			decoded = 62;
    		}
    		else if (encoded == '=') {
    			is_last_block = true;
    			decoded = 0;
    		}
    		else if (encoded == '/') {
    			decoded = 63;
    		}
    		else {
    			is_invalid = true;
    		}
    	
	    	// if valid decoded character, two paths:
        	// 1. standard block
        	// 2. last block
	    	if (!is_invalid)
	    	{	
	    		// number of bytes produced by a full block (the last block is special)
	    		int max_bytes = 3;
	    		
	    		// path 2 - handle partial block
	        	if (is_last_block) {
        			// if no characters in input buffer return
        			if (word_index <= 0) {
        				return buffer;
        			}
        			else if ((word_index == 1) || (word_index == 2)) {
        				max_bytes = 1;
        			}
        			else {
        				max_bytes = 2;
        			}
	            	word_index = 3;
	            }
	        	
	        	// processing 
	        	word_index++;
	        	decode_buffer[word_index-1] = decoded;
	        	if (word_index == 4){
	        		result_buffer[0] = (byte)((byte)(decode_buffer[0] << 2) | (byte)((decode_buffer[1] & 0x30) >> 4));
	        		result_buffer[1] = (byte)((byte)((decode_buffer[1] & 0x0F) << 4) | (byte)((decode_buffer[2] & 0x3C) >> 2));
	        		result_buffer[2] = (byte)((byte)((decode_buffer[2] & 0x03) << 6) | (byte)(decode_buffer[3] & 0x3F));
	        		
	        		for (short i = 0; i < max_bytes; i++) {
		            	buffer.append(result_buffer[i]);
		            }
	        		
	        		// reset decode buffer
	        		word_index = 0;
	        	}
	    		
	        	// should not have any variable padded block after a padded block
	        	if (is_last_block) {
	        		return buffer;
	        	}
	    	}
    	}
    	
		return buffer;
	}
	
	/**
	 * Encodes length() bytes starting at mOffset. A short final group is padded with
	 * '=' to four characters. For example "Ma" (two bytes) yields three characters and one '=',
	 * giving "TWE=". An empty buffer yields "".
	 */
	public String base64Encoded(){
		
		StringBuilder output = new StringBuilder();
	    int length_to_encode = this.length();
	    int encode_index = 0;
	    short encode_count = 0;
	    byte encode_buffer[] = {0, 0, 0};
	    byte output_buffer[] = {0, 0, 0, 0};

	    byte[] bytes = this.mAllocated;

	    while ((length_to_encode-encode_index) > 0) {
	        
	        int remaining_length = length_to_encode - encode_index;
	        
			// read from original buffer into encode buffer only if enough data to encode
	        for (short ii = 0; ii < 3; ii++) {
	        	if ((encode_index + ii) < length_to_encode) {
	        		encode_buffer[ii] = bytes[mOffset + encode_index + ii];	
	        	}
	        	else {
	        		encode_buffer[ii] = 0;
	        	}
	        }
	        
	        // split the three input bytes into four 6-bit values
	        output_buffer[0] = (byte)((encode_buffer[0] & 0xFC) >> 2);
	        output_buffer[1] = (byte)(((encode_buffer[0] & 0x03) << 4) | ((encode_buffer[1] & 0xF0) >> 4));
	        output_buffer[2] = (byte)(((encode_buffer[1] & 0x0F) << 2) | ((encode_buffer[2] & 0xC0) >> 6));
	        output_buffer[3] = (byte)(encode_buffer[2] & 0x3F);
	    
	        // determine the encoded length of the output block
	        if (remaining_length == 1) {
	            encode_count = 2;
	        }
	        else if (remaining_length == 2) {
	            encode_count = 3;
	        }
	        else {
	            encode_count = 4;
	        }
	            
	        for (short ii = 0; ii < encode_count; ii++){
	            output.append(String.format("%c", BASE64_ALPHABET[output_buffer[ii]]));
	        }  
	        // pad the block to four characters
	        for (short ii = encode_count; ii < 4; ii++) {
	            output.append("=");
	        }
	            
			// moved to the next set of 3 characters
	        encode_index += 3;
	    } 
	    
	    // return the base64 encoded string
		return output.toString();
	}

	/**
	 * Bytes from the offset to the end of the array.
	 */
	public int capacity() {
		return (this.mAllocatedLength - this.mOffset);
	}

	public byte[] copyData() {	
		
		if (mDataLength == 0) {
			return null;
		}
		
		byte[] copy_buffer = new byte[mDataLength];
		
	    System.arraycopy(this.mAllocated, this.mOffset, copy_buffer, 0, mDataLength);
	
	    return copy_buffer;
	}

	public void copyIn(String string) throws Exception
	{
		if (string == null) {
			return;
		}
		
		byte[] bytes = string.getBytes();
		if (bytes == null) {
			return;
		}
		
		mAllocatedLength = bytes.length;
		mAllocated = bytes;
		mWriteIndex = mAllocatedLength;
		mGet = 0;
		mOffset = 0;
		mDataLength = mAllocatedLength;	
	}
	
	// loading and writing functions
	public void copyIn(PKBuffer input_buffer, int length, boolean use_get_pos)
	{
		int allocated_length = mAllocatedLength;
		
		// check if write index plus length exceeds the allocated length
		if((mWriteIndex + length) > mAllocatedLength){
			
			// allocate enough memory for the write index and length to be added
			allocated_length = mWriteIndex + length - mAllocatedLength;
				
			// reallocate memory but do not erase current buffer 
			this.ensureCapacity(allocated_length);
		}
		
		// compare the length vs the length of the input buffer
		if (length > input_buffer.length()) {
			length = input_buffer.length();
		}
		
		if (use_get_pos) {
			System.arraycopy(input_buffer.mAllocated, input_buffer.mGet, mAllocated, mWriteIndex, length);
		}
		else {
			System.arraycopy(input_buffer.mAllocated, input_buffer.mOffset, mAllocated, mWriteIndex, length);
		}
		
		// set the data length
		mDataLength = length;
	}

	public void copyIn(PKBuffer input_buffer, int length)
	{
		// check if write index plus length exceeds the allocated length
		if((mWriteIndex + length) > mAllocatedLength){
			this.ensureCapacity(mWriteIndex + length - mAllocatedLength);
		}
		
		// compare the length vs the length of the input buffer
		if (length > input_buffer.length()) {
			length = input_buffer.length();
		}
		
		PKByteArray array = new PKByteArray();
		input_buffer.copyOut(array);
		
		System.arraycopy(array.param, input_buffer.currentPos() - input_buffer.mOffset, mAllocated, mWriteIndex, length);
		
		// set the data length
		mDataLength = length;
	}

	public void copyIn(PKBuffer input_buffer){
		
		PKByteArray array = new PKByteArray();
		input_buffer.copyOut(array);
		
		mAllocated = new byte[array.param.length];
		mAllocatedLength = array.param.length;
		
		mWriteIndex = array.param.length;
		mGet = 0;
		mOffset = 0;
		
	    System.arraycopy(array.param, 0, mAllocated, 0, array.param.length);
	    mDataLength = array.param.length;
	}
	
	/**
	 * Replaces the contents with the first length bytes of new_buffer. Capacity is rounded up: 10
	 * becomes 266, while 256 and 0 stay as they are. The write index is placed after the data, so
	 * the next append follows it.
	 */
	public void copyIn(byte[] new_buffer, int length) throws Exception{

		if (mAllocated != null) {
			mAllocated = null;
		}
			
		mAllocatedLength = length;
		if ((mAllocatedLength & 0xFF) > 0) {
			mAllocatedLength += 256;
		}

		mAllocated = new byte[mAllocatedLength];	
		
		mOffset = 0;
		mDataLength = length;

		System.arraycopy(new_buffer, 0, mAllocated, 0, length);
		
		mGet = mOffset;
		mWriteIndex = length;
	}
	
	public void copyIn(byte[] new_buffer, int index, int length) throws Exception{

		if (mAllocated != null) {
			mAllocated = null;
		}
			
		mAllocatedLength = length;
		if ((mAllocatedLength & 0xFF) > 0) {
			mAllocatedLength += 256;
		}

		mAllocated = new byte[mAllocatedLength];	
		
		mOffset = 0;
		mDataLength = length;

		System.arraycopy(new_buffer, index, mAllocated, 0, length);
		
		mGet = mOffset;
		mWriteIndex = length;
	}
	
	// return data but do not increment the get position or delete data
	public int copyOut(PKByteArray param)
	{
		if (param == null) {
			return 0;
		}

		param.param = new byte[mDataLength];
	    System.arraycopy(mAllocated, mOffset, param.param, 0, mDataLength);

		return mDataLength;
	}
	
	/**
	 * Copies at most mDataLength bytes and returns the number of bytes copied.
	 */
	public int copyOut(PKByteArray param, int length)
	{
		if (param == null) {
			return 0;
		}
		
		// hold to the shorter length
		if (length > mDataLength) {
			length = mDataLength;
		}
		
		param.param = new byte[length];
	    System.arraycopy(mAllocated, mOffset, param.param, 0, length);

		return length;
	}

	public int currentPos() {
		return (this.mGet);
	}

	public void erase(){
		if(mAllocated == null){
			return;
		}

        // save mAllocatedLength
        int allocated_length = mAllocated.length;
		
		// clear all the data
		this.setEmpty();
        
        // allocate new array
        mAllocated = new byte[allocated_length];
	}

	@Override
	public void finalize(){
		this.setEmpty();
	}
	
	/**
	 * Reading stops at the end of the data window. At the end it throws instead of returning a
	 * value.
	 */
	public byte get() throws Exception {
		
		// throw exception when index is past the data that has been written
		if (mGet >= (mOffset + mDataLength)) {
			throw new Exception("Already at the end of the buffer!");
		}

		// return data at get index, then increment
		return mAllocated[mGet++];
	}
	
	/**
	 * The index is relative to the get position. Only the array's own bounds are checked.
	 */
	public byte getItemAtIndex(int index) throws ArrayIndexOutOfBoundsException {

		// return data at get index + index
		return mAllocated[mGet + index];
	}
	
	public int length() {
		return mDataLength;
	}
	
	public void log(String format, Object... args){
		Log.d(TAG, String.format(format, args));
	}

	public byte lrc() {
		
		byte lrc = 0;
			
		for (int i = mGet; i < mWriteIndex-1; i++) {
			lrc ^= mAllocated[i];
		}
				
		return (lrc);
	}
	
	public byte put(byte item) {
		return put(item, 0);
	}

	public final byte[] readfrom()
	{
		byte[] unread = new byte[residual()];
		
		System.arraycopy(mAllocated, mGet, unread, 0, unread.length);
		
		return unread;
	}
	
	/**
	 * Advances the write index by insert_length without writing anything. The reserved bytes keep
	 * whatever the array already holds. A non-positive length does nothing. For example, 256
	 * allocated with the write index at 250 and a reservation of 10 gives 266, which rounds to
	 * 522.
	 */
	public void reserve(int insert_length) throws Exception
	{
		if(this.mAllocated == null){
			throw new Exception("Memory Allocation Failure!");
		}
		// nothing to reserve for a non-positive length
		if (insert_length <= 0) {
			return;
		}
		
		// when insert point + delta length > mAllocatedLength
		// need to make a new array and copy old buffer into it
		if ((mWriteIndex + insert_length) > mAllocatedLength) {
			
			// save parameters from original buffer
			int saveDataLength  = mWriteIndex-mOffset;
			int saveOffset = mOffset;
			int saveGet = mGet-saveOffset;
				
			// determine the new allocation size, adding 256 bytes
			// when it is not a multiple of 256
			int allocation_length = mAllocatedLength + insert_length;
			if((allocation_length & 0xFF) > 0){
			    allocation_length += 256;
			}
		    
		    // reallocate the buffer
			byte[] reallocated = (byte[])MiscHelper.resizeArray(this.mAllocated, allocation_length);
			if(reallocated == null){
				throw new Exception("Memory Allocation Failure!");
			}
			
			// restore the original parameters relative to the offset
			mAllocated = reallocated;
			mAllocatedLength = allocation_length;
			mOffset = saveOffset;			
			mWriteIndex = saveDataLength + saveOffset;
			mGet = saveGet + saveOffset;
		}

		// increment the write index including the added characters
		mWriteIndex += insert_length;
			
		// set the data length
		mDataLength = mWriteIndex - mOffset;
	}

	/**
	 * Clears only the indices. The array and its capacity are kept for reuse.
	 */
	public int reset(){
		mOffset = 0;
		mDataLength = 0;
		mGet = 0;
		mWriteIndex = 0;

		return (0);
	}

	/**
	 * Bytes left to read from the get position. For example, offset 2, length 10 and mGet 5 leave
	 * 7.
	 */
	public int residual() {
		return (mDataLength-(mGet-mOffset));
	}

	public long seek(long seek_position) throws Exception {
		
		return this.seek(seek_position, SeekPosition.kSeekAbsolute);
	}

	/**
	 * The position is stored as an absolute index but checked against mDataLength. Values out of
	 * range are ignored silently.
	 */
	public void setCurrentPos(int position)
	{
        if ((position < mDataLength) && (position >= 0)) {
            mGet = position;
        }
	}

	/**
	 * Drops the array. Any append after this throws until new storage is assigned.
	 */
	public void setEmpty()
	{
		mAllocated = null;
		mAllocatedLength = 0;
		mOffset = 0;
		mWriteIndex = 0;
		mGet = 0;
		mDataLength = mAllocatedLength;
	}

	/**
	 * The index is absolute into mAllocated and bounded by capacity, not by the data length. It
	 * throws while the buffer holds no data.
	 */
	public void setItemAtIndex(int index, byte item) {
		// check if the index parameter is not a valid index
		if((length() == 0) || (index >= mAllocatedLength)) {
			throw new IndexOutOfBoundsException(String.format("offset = %d, size = %d", index, mAllocatedLength));
		}
		
		// set the index parameter to value of the item parameter
		mAllocated[index] = item;
	}

	public int setLength(int desiredSize)
	{
		int allocation_length = mAllocatedLength-mOffset;
		if(allocation_length < desiredSize)
		{
			this.ensureCapacity(desiredSize-allocation_length);
		}
		mDataLength = desiredSize;
		
		return mDataLength;
	}
	
	public PKBuffer setTo(PKBuffer fromAnother) throws Exception
	{
		if (mAllocated != null){
			mAllocated = null;
		}
			
		mAllocatedLength = fromAnother.mAllocatedLength;
		mAllocated = new byte[mAllocatedLength];
		System.arraycopy(fromAnother.mAllocated, 0, mAllocated, 0, mAllocatedLength); 
		
		mOffset = fromAnother.mOffset;
		mGet = fromAnother.mGet-fromAnother.mOffset+mOffset;
		mWriteIndex = mOffset+fromAnother.mWriteIndex-fromAnother.mOffset;
		mDataLength = fromAnother.mDataLength;
		
		return this;
	}

	/**
	 * Drops bytes from the end. The get and write indices are clamped to the new end. For example,
	 * with offset 0, length 10 and write index 10, shorten(3) leaves length 7 and write index 7.
	 */
	public int shorten(int delta_length) {
		
		if (delta_length > mDataLength) {
			return mDataLength;
		}
		
		// adjust the length of data in the buffer accounting for the change in offset
		mDataLength -= delta_length;

		// adjust write index assuring that the write index does not exceed the maximum data length
		if (mWriteIndex > (mOffset + mDataLength)) {
			mWriteIndex = (mOffset + mDataLength);
		}

		// adjust get index assuring that the mGet position does not exceed the maximum data length
		if (mGet > (mOffset + mDataLength)) {
			mGet = (mOffset + mDataLength);
		}
			
		return (mDataLength);
	}
	
	/**
	 * Returns null when there is no array or it is empty. Otherwise it decodes mDataLength bytes
	 * from mOffset with the platform's default charset.
	 */
	@Override
	public String toString()
	{
		String stringReturn = null;
		if ((mAllocated != null) && (mAllocated.length > 0))
		{
			stringReturn = new String(mAllocated, mOffset, mDataLength);
		}	
		
		return stringReturn;
	}
	
	/**
	 * Writes mDataLength bytes from mOffset and replaces any existing file. Returns false on an
	 * IOException.
	 */
	public boolean writeToFile(File file)
	{
	    boolean result = false;
	    
	    try {
	    	OutputStream outputStream = new FileOutputStream(file);
	        BufferingOutputStream oos = new BufferingOutputStream(outputStream);
	        oos.write(mAllocated, mOffset, mDataLength);
	        oos.flush();
	        oos.close();
	        result = true;

	    } catch (IOException e) {
	        // write failed, report false
	    }

	    return result;
	}
	

	/**
	 * Reads in 4096-byte chunks. Returns null if the file is missing or cannot be read.
	 */
	public static PKBuffer dataWithContentsOfFile(String path){
		
		File buffer_file = new File(path);
		ByteArrayOutputStream bytes_array = new ByteArrayOutputStream();
		
		Log.d(TAG, "reading bytes from: " + buffer_file.getPath());
		
		InputStream input_stream = null;
		try {
		    input_stream = new BufferedInputStream(new FileInputStream(buffer_file));

		    int BUFFER_SIZE = 4096;
		    byte[] buffer = new byte[BUFFER_SIZE];

		    //read the file contents
		    for (int read_length = input_stream.read(buffer, 0, buffer.length); read_length != -1; read_length = input_stream.read(buffer, 0, buffer.length))
		    	bytes_array.write(buffer, 0, read_length);

			Log.d(TAG, "read ok: " + buffer_file.getPath());
			
			bytes_array.flush();
		
			byte encoded_bytes[] = bytes_array.toByteArray();
			if(encoded_bytes == null){
				return null;
			}
	    
			// create the resulting PKBuffer
			try {
	    		return new PKBuffer(encoded_bytes);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} 
		catch (FileNotFoundException e) {
			return null;
		}
		catch (IOException  e) {
			return null;
		} finally {
			if (input_stream != null) {
				try {
					input_stream.close();
				} catch (IOException e) {
					// ignore close failure
				}
			}
		}
	}


	public static PKBuffer dataWithData(String input, String encode_format){
		PKBuffer buffer = new PKBuffer();

		// URL-encode the string and append it to the PKBuffer
		buffer.appendData(input, encode_format);
		
		return buffer;
	}
	
	public static PKBuffer dataWithData(char[] char_array, String encode_format)
	{
		PKBuffer buffer = new PKBuffer();

		// URL-encode the string and append it to the PKBuffer
		buffer.appendData(new String(char_array), encode_format);

		return buffer;
	}

	/**
	 * Returns a 32-byte SHA-256 digest, or null if hashing fails.
	 */
	public PKBuffer SHA256Hash(){

		try {
			MessageDigest md;
			md = MessageDigest.getInstance("SHA-256");
			md.reset();

			md.update(mAllocated, mOffset, mDataLength);
			byte[] digest = md.digest();

			return new PKBuffer(digest);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;	
	}

	public void log(String string){
		Log.d(TAG, string);
	}
	
	/**
	 * A pos of 0 appends and advances the write index. A positive pos writes that many bytes ahead
	 * of the write index without moving it, which allows patching a later slot.
	 */
	public byte put(byte item, int pos)
	{
		if ((mWriteIndex+pos) >= mAllocatedLength)
		{
			this.ensureCapacity( (mWriteIndex+pos)-mAllocatedLength + 1 );
		}
		
		mAllocated[mWriteIndex+pos] = item;

		if (pos == 0) {
			// increment the write index
			mWriteIndex++;
			
			// grow the data length when writing past its end
			if ((mWriteIndex - mOffset) > mDataLength) {
				mDataLength = mWriteIndex - mOffset;
			}
		}
		
		return item;
	}
	
	/**
	 * Relative seeks start from mGet and absolute seeks from mOffset. A seek that lands before the
	 * offset throws. A seek past the array grows it. The result is relative to the offset: with
	 * offset 4, seek(3) absolute sets mGet to 7 and returns 3.
	 */
	public long seek(long seek_position, SeekPosition seek_type)
			throws Exception {
		long new_position = 0;

		if (seek_type == SeekPosition.kSeekRelative) {
			new_position = mGet + seek_position;
			if(new_position < mOffset){
				throw new Exception("Invalid Parameter!");
			}
		}
		else if (seek_type == SeekPosition.kSeekAbsolute) {
			if (seek_position < 0) {
				throw new Exception("Invalid Parameter!");
			}	
			new_position = mOffset + seek_position;
		}
		else {
			throw new Exception("Invalid Parameter!");
		}
		
		if (new_position >= mAllocatedLength)
		{
			ensureCapacity(((int)new_position)-mAllocatedLength+1);
		}
		
		mGet = (int)new_position;

		return (mGet-mOffset);
	}
	
    /**
     * Stored low byte first: 0x1234 is written as 0x34, 0x12.
     */
    public short put(short item, int offset) {

		if ((mWriteIndex+offset+ ( (Short.SIZE/Byte.SIZE) ) ) >= mAllocatedLength)
		{
			this.ensureCapacity( (mWriteIndex+offset+ ( (Short.SIZE/Byte.SIZE) ) )-mAllocatedLength + 1 );
		}
		
		mAllocated[mWriteIndex+offset+0] = (byte)((item >> 0) & 0xFF);
		mAllocated[mWriteIndex+offset+1] = (byte)((item >> Byte.SIZE) & 0xFF);
		
		if (offset == 0) {
			// increment the write index
			mWriteIndex += ((Short.SIZE/Byte.SIZE));
			
			// grow the data length when writing past its end
			if ((mWriteIndex - mOffset) > mDataLength) {
				mDataLength = mWriteIndex - mOffset;
			}
		}
		
		return item;
	}

	/**
	 * Stored low byte first: 0x11223344 is written as 0x44, 0x33, 0x22, 0x11.
	 */
	public int put(int item, int offset) {

		if ((mWriteIndex+offset+ ( (Integer.SIZE/Byte.SIZE) ) ) >= mAllocatedLength)
		{
			this.ensureCapacity( (mWriteIndex+offset+ ( (Integer.SIZE/Byte.SIZE) ) )-mAllocatedLength + 1 );
		}
		
		mAllocated[mWriteIndex+offset+0] = (byte)((item >> 0) & 0xFF);
		mAllocated[mWriteIndex+offset+1] = (byte)((item >> Byte.SIZE) & 0xFF);
		mAllocated[mWriteIndex+offset+2] = (byte)((item >> Byte.SIZE*2) & 0xFF);
		mAllocated[mWriteIndex+offset+3] = (byte)((item >> Byte.SIZE*3) & 0xFF);
		
		if (offset == 0) {
			// increment the write index
			mWriteIndex += ((Integer.SIZE/Byte.SIZE));
			
			// grow the data length when writing past its end
			if ((mWriteIndex - mOffset) > mDataLength) {
				mDataLength = mWriteIndex - mOffset;
			}
		}
		
		return item;
	}

	public boolean equals(PKBuffer otherBuffer) {
		return otherBuffer != null && java.util.Arrays.equals(mAllocated, mOffset, mOffset + mDataLength,
				otherBuffer.mAllocated, otherBuffer.mOffset, otherBuffer.mOffset + otherBuffer.mDataLength);
	}

}

/*
 * Reads an encrypted compound package: load parses the EncryptionInfo stream and follows the
 * data-space map to one transform, verifyPassword derives a 16-byte key and checks it against the
 * stored verifier, and decrypt uses that key to AES-decrypt the EncryptedPackage stream. The calls
 * must come in that order, since each relies on fields set before it: rootStorage and
 * encryptionInfo from load, key from verifyPassword.
 */
package com.mirafen.encryption;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.mirafen.h.RandomAccessInput;
import com.mirafen.h.StorageFolder;

public class EncryptedFileReader 
{
  /**
   * Cipher block size in bytes; decrypt rounds the plaintext length up to a multiple of it.
   */
  private int blockSize = 0x10;
  /**
   * Set by verifyPassword; null after a wrong password, which makes decrypt throw.
   */
  public byte[] key;
  public StorageFolder rootStorage;
  public EncryptionInfo encryptionInfo;
  private EntryList dataSpaceMap;
  
  public boolean verifyPassword(String password)
  {
	  key = deriveVerifierKey(password, encryptionInfo.verifier);
	  return key != null;
  }
  
  
  /**
   * The writer calls cipherBlocks with true, this path with false; key.length serves as block
   * length, 16 for keys derived here.
   */
  private static byte[] aesDecrypt(byte[] data, byte[] key)
  {
	  AesCipher cipher = new AesCipher(AesCipher.DEFAULT_MODE, key);
	  return EncryptionUtil.cipherBlocks(data, false, key.length, cipher);
  }
  
 
  public void load(StorageFolder rootStorage) throws IOException
  {
	  this.rootStorage = rootStorage;
	  
	  List storageNames = Arrays.asList(this.rootStorage.list());
	  
	  RandomAccessInput infoStream = this.rootStorage.createOutput("EncryptionInfo", 16);
	  
	  if (infoStream != null)
	  {
		  this.encryptionInfo = new EncryptionInfo(infoStream);
		  infoStream.release();
	  }
	  
	  // The data-space folder is read only when the root lists it by that name.
	  if (storageNames.contains(""))
	  {
		  StorageFolder dataSpaces = this.rootStorage.createFolder("", 16);
		  if (dataSpaces != null)
		  {
			  loadDataSpaces(dataSpaces);
			  loadTransformInfo(dataSpaces);
			  dataSpaces.release();
		  }
	  }  
  }
  
  
  private void loadDataSpaces(StorageFolder dataSpaces) throws IOException
  {
	  RandomAccessInput mapStream = dataSpaces.createOutput("DataSpaceMap", 16);
	  if (mapStream != null)
	  {
	    dataSpaceMap = new EntryList(mapStream);
	    mapStream.release();
	  }
  }
  

  /**
   * Follows the chain the writer lays out: the single map entry names a DataSpaceInfo stream,
   * whose single string names the TransformInfo folder holding the transform stream. Needs
   * loadDataSpaces to have filled dataSpaceMap first; any count other than one entry or one string
   * throws.
   */
  private void loadTransformInfo(StorageFolder dataSpaces) throws IOException
  {
	  ArrayList entries = this.dataSpaceMap.getEntries();
	  
	  if (entries.size() != 1)
		  throw new IOException();
	    
	    String dataSpaceName = ((Entry)entries.get(0)).getName();
	    
	    StringList dataSpaceInfo = null;
	    StorageFolder dataSpaceInfoFolder = null;
	    
	    dataSpaceInfoFolder = dataSpaces.createFolder("DataSpaceInfo", 16);
	    RandomAccessInput infoStream = dataSpaceInfoFolder.createOutput(dataSpaceName, 16);
	    dataSpaceInfo = new StringList(infoStream);
	    infoStream.release();
	    dataSpaceInfoFolder.release();
	  
	  
	  ArrayList strings = dataSpaceInfo.getStrings();
	 
	  if (strings.size() != 1)
		  throw new IOException();
	  
	  String transformName = (String) strings.get(0);
	  
	  StorageFolder transformInfo = dataSpaces.createFolder("TransformInfo", 16);
	  StorageFolder transform = transformInfo.createFolder(transformName, 16);
	  loadEncryptionTransform(transform);
	  transform.release();
	  transformInfo.release();
  }
  
  private void loadEncryptionTransform(StorageFolder transform) throws IOException
  {
	  RandomAccessInput transformStream = transform.createOutput("", 16);
      // Header and provider info are read from one stream in the order the writer writes them.
      EncryptionHeader2 header2 = new EncryptionHeader2(transformStream);
      ProviderInfo providerInfo = new ProviderInfo(transformStream);
      
      transformStream.release();
  }
  
  
  /**
   * Keeps the derived key only if the SHA-1 digest of the decrypted verifier equals the first 20
   * bytes of the decrypted hash, which the writer padded to 32; otherwise returns null.
   */
  private byte[] deriveVerifierKey(String password, EncryptionVerifier verifier)
  {
		byte[] salt = verifier.getSalt();
		
		byte[] key = EncryptionUtil.deriveKey(password,salt,16);
		byte[] decryptedVerifier = aesDecrypt(verifier.getEncryptedVerifier(), key);
		byte[] hash = aesDecrypt(verifier.getEncryptedVerifierHash(), key);
		
		try
		{
		   MessageDigest digest = MessageDigest.getInstance("SHA");
		   byte[] digestHash = digest.digest(decryptedVerifier);
		    if (!regionEquals(digestHash, 0, hash, 0, digestHash.length))
		    {
		    	key = null;
		    }
		}
		catch (NoSuchAlgorithmException e)
		{
		   e.printStackTrace();
		}
		return key;
  }
  
  
  /**
   * Compares count bytes from the two offsets, stopping at the end of either array; true only when
   * all count bytes matched and count is positive. A 20-byte a against a 32-byte b with count 20
   * compares the 20-byte prefix, and count 0 gives false.
   */
  public static boolean regionEquals(byte[] a, int start_a, byte[] b, int start_b, int count)
  {
	  int matched = 0;
	  int i = start_a;
	  int j = start_b;
	  		
		while (matched < count && (i < a.length) && (j < b.length))
		{
		   if (a[i] != b[j])
			   return false;
		   
		   matched++;
		   i++;
		   j++;
		}
		
		return (matched == count && matched != 0);
	  
  }
  
  public static boolean bytesEqual(byte[] a, byte[] b)
  {
	  if (a == null && b == null)
		  return true;
	  
	  if (a == null || b == null)
		  return false;
	  
	  int count_a = a.length;
	  int count_b = b.length;
	  
	  if (count_a != count_b)
		  return false;
	  
	  // Two empty arrays are settled here because regionEquals returns false for a zero count.
	  return (count_a == 0 && count_b == 0) || regionEquals(a,0,b,0,a.length);
  }
  
    
  public ByteArrayOutputStream decrypt() throws IOException
  {
	  if (key == null)
		  throw new IOException("Incorrect password.");
	  
	  ByteArrayOutputStream output = new ByteArrayOutputStream();
	  
	  RandomAccessInput encryptedPackage = this.rootStorage.createOutput("EncryptedPackage", 16);
	  
	  byte[] sizeBytes = new byte[8];
	  BinaryIo.readFully(encryptedPackage, sizeBytes);
	  int decryptedSize = ByteUtils.bytesToInt(sizeBytes, 0);
	  
	  // The stream is released before the throw, since the normal release comes only after
	  // decryption.
	  if (decryptedSize < 0 || decryptedSize > encryptedPackage.length() - 8L)
	  {
		  encryptedPackage.release();
		  throw new IOException("Not a valid encrypted file.");
	  }
	  
	  // the encrypted data is padded to a whole number of blocks
	  int remainder = decryptedSize % blockSize;	
	  int encryptedSize = decryptedSize;
	  
	  if (remainder > 0)
		  encryptedSize += blockSize - remainder;
	  
	  // A 100-byte plaintext has remainder 4, so 112 bytes are read and decrypted and only the
	  // first 100 are written.
	  byte[] encrypted = new byte[encryptedSize];
	  BinaryIo.readFully(encryptedPackage, encrypted);
	  
	  byte[] decrypted = aesDecrypt(encrypted,this.key);
	  
	  output.write(decrypted,0,decryptedSize);
	  encryptedPackage.release();
	  
	  return output;
  }
  
}

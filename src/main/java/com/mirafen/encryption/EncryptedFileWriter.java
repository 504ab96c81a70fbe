/*
 * Writes a password-encrypted package into a storage folder. encryptFile first writes
 * EncryptionInfo, which makes a random salt, derives the key from the password and stores an
 * encrypted random verifier with its encrypted SHA-1 hash; that key then encrypts the file. In
 * between it writes the data-space streams that EncryptedFileReader.load walks, and the
 * EncryptedPackage stream gets an 8-byte length prefix followed by 16-byte AES blocks.
 */
package com.mirafen.encryption;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import com.mirafen.h.OutputSink;
import com.mirafen.h.RandomAccessInput;
import com.mirafen.h.StorageFolder;

public class EncryptedFileWriter
{
  private static int cipherAlgId = 0x660e;
  private static String cspName = "Microsoft Enhanced RSA and AES Cryptographic Provider (Prototype)";
  private static int headerSize = 36;
  private static int providerType = 0x18;
  private static int headerFlags = 0x20003;
  private static int keyLength = 0x10;
  private static int hashAlgId = 0x8004;
	
  /**
   * nextInt(256) yields 0 to 255 and the cast maps it to a signed byte, so 200 is stored as -56.
   */
  private byte[] randomBytes(int size)
  {
	  byte[] salt = new byte[size];
	  SecureRandom random = new SecureRandom();
	  int maxValue = 255;
	  
	  for (int i = 0; i < size; i++)
	  {
		  int value = random.nextInt(maxValue + 1);
		  salt[i] = (byte)value;
	  }
	  	  
	  return salt;
  }
  
  private byte[] encryptWithAes(byte[] data, byte[] key)
  {
	  AesCipher cipher = new AesCipher(AesCipher.DEFAULT_MODE, key);
	  
	  return EncryptionUtil.cipherBlocks(data, true, key.length, cipher);
    
  }
  
  public void encryptFile(RandomAccessInput file, String password, StorageFolder root) throws IOException
  {
	  byte[] key = writeEncryptionInfo(root, password);
	  
	  writeStructure(root);
	  OutputSink output = root.openOutput("EncryptedPackage", 18);
	  // The prefix holds the original length so the reader can drop the tail of the last block.
	  output.write(ByteUtils.longToBytes(file.length()),0,8);
	  
	  encryptStream(file,key,output);
	  
	  output.release();
  }
  
  /**
   * Encrypts input one 16-byte block at a time until a read returns nothing; the inner loop
   * refills short reads until the block is full or the input ends. A 100-byte input gives seven
   * blocks, 112 bytes, the size the reader rounds 100 up to, and an empty input writes nothing
   * after the prefix.
   */
  private void encryptStream(RandomAccessInput input, byte[] key, OutputSink output) throws IOException
  {
	  AesCipher cipher = new AesCipher(AesCipher.DEFAULT_MODE, key);
	  byte[] inputBlock = new byte[keyLength];
	  byte[] outputBlock = new byte[keyLength];
	  
	  int read;
	  while ((read = input.read(inputBlock,0,keyLength)) > 0)
	  {
		  int more;
		  while (read < keyLength && (more = input.read(inputBlock,read,keyLength - read)) > 0)
			  read += more;
		  // In a short last block the bytes past read still hold the previous block's data; the
		  // reader keeps only the prefixed length.
		  cipher.encryptBlock(inputBlock, outputBlock);
		  output.write(outputBlock,0,outputBlock.length);
	  }
  }
  
  /**
   * Writes the data-space streams into the child folder load looks for; the map entry name and
   * DataSpaceInfo string must equal the stream and folder names that writeDataSpaceInfo and
   * writeTransformInfo create, or the reader cannot follow the chain.
   */
  private void writeStructure(StorageFolder root) throws IOException
  {
	  if (root == null)
        throw new IOException("root");
	  StorageFolder dataSpaces =  root.openFolder("", 18);
	  writeDataSpaceInfo(dataSpaces);
      writeTransformInfo(dataSpaces);
      
      writeVersion(dataSpaces);
      
      writeDataSpaceMap(dataSpaces);
      
      dataSpaces.release();
  }
  
  private byte[] writeEncryptionInfo(StorageFolder root, String password) throws IOException
  {
	  
      // Salt, key and plain verifier are each keyLength, 16 bytes.
      byte[] salt = randomBytes(keyLength);
      byte[] key = EncryptionUtil.deriveKey(password,salt,keyLength);
      byte[] verifier = randomBytes(keyLength);
      
      OutputSink output = root.openOutput("EncryptionInfo", 18);
      try
      {
        EncryptionInfo encryptionInfo = new EncryptionInfo();
	      encryptionInfo.versionNumber = 0x20003;
	      encryptionInfo.encryptionFlags = headerSize;
	      
	      
	      EncryptionHeader header = encryptionInfo.header;
	      header.setFlags(headerSize);
	      header.setAlgorithmId(0x660e);
	      header.setAlgorithmHashId(0x8004);
	      header.setKeySize(128);
	      header.setProviderType(0x18);
	      header.setReserved1(0);
	      header.setReserved2(0);
	      header.setCspName("Microsoft Enhanced RSA and AES Cryptographic Provider (Prototype)");
	     
	      EncryptionVerifier newVerifier = encryptionInfo.verifier;
	      newVerifier.setSalt(salt);
	      newVerifier.setEncryptedVerifier(encryptWithAes(verifier,key));
	      
	      MessageDigest digest = MessageDigest.getInstance("SHA");
	      byte[] hash = digest.digest(verifier);
	      
	      // SHA-1 gives 20 bytes, 20 % 16 is 4, so 12 zero bytes bring the hash to 32, two whole
	      // blocks; the reader compares only the first 20.
	      int remainder = hash.length % keyLength;
	      
	      // The recorded size is the unpadded digest length.
	      newVerifier.setVerifierHashSize(hash.length);
	      
	      // pad the hash to a whole number of blocks before encrypting
	      if (remainder != 0)
	      {
	    	  hash = EncryptionUtil.concat(hash, new byte[keyLength - remainder]);
	      }
	      
	      newVerifier.setEncryptedVerifierHash(encryptWithAes(hash,key));
	      
	      encryptionInfo.writeTo(output);
	      
	  }
	  catch (Exception e)
	  {
		  // Any failure, a missing SHA provider included, reaches the caller as an IOException.
		  throw new IOException(e);
	  }
      output.release();
      
      return key;
  }
  
  private void writeDataSpaceInfo(StorageFolder dataSpaces) throws IOException
  {
      StorageFolder dataSpaceInfo = dataSpaces.openFolder("DataSpaceInfo", 18);
      OutputSink output = dataSpaceInfo.openOutput("StrongEncryptionDataSpace", 18);
      StringList strings = new StringList();
      String strongTransform = "StrongEncryptionTransform";
      
      strings.getStrings().add(strongTransform);
      strings.writeTo(output);
      
      output.release();
      dataSpaceInfo.release();
  }
  
  /**
   * Builds one entry named StrongEncryptionDataSpace holding IndexedName(0, "EncryptedPackage");
   * the reader's loadTransformInfo rejects a map without exactly one entry.
   */
  private void writeDataSpaceMap(StorageFolder dataSpaces) throws IOException
  {
      if (dataSpaces == null)
         throw new IOException("dataSpaces");
      
      EntryList entryList = new EntryList();
      Entry entry = new Entry();
      
      IndexedName indexedName = new IndexedName(0,"EncryptedPackage");
      
      entryList.getEntries().add(entry);
      entry.getValues().add(indexedName);
      
      String strongTransform = "StrongEncryptionDataSpace";
      entry.setName(strongTransform);
      
      OutputSink output = dataSpaces.openOutput("DataSpaceMap", 18);
      entryList.writeTo(output);
      
      output.release();
  }
  
  /**
   * Header and provider info share one stream, header first, the order loadEncryptionTransform
   * parses them.
   */
  private void writeTransformInfo(StorageFolder dataSpaces) throws IOException 
  {
     
      StorageFolder transformInfo = dataSpaces.openFolder("TransformInfo", 18);
      StorageFolder strongTransform = transformInfo.openFolder("StrongEncryptionTransform", 18);
      OutputSink output = strongTransform.openOutput("", 18);
      EncryptionHeader2 header = new EncryptionHeader2();
      header.setFlags(0x1);
      header.setCspName("");
      String algorithmName = "Microsoft.Container.EncryptionTransform";
      header.setAlgorithmName(algorithmName);
      header.setAlgId(1);
      header.setKeySize(1);
      header.setProviderType(1);
      header.write(output);
      ProviderInfo info = new ProviderInfo();
      String providerName = "AES128";
      info.setProviderName(providerName);
      info.writeTo(output);
      output.release();
      strongTransform.release();
      transformInfo.release();
      
  }
  
  
  private void writeVersion(StorageFolder dataSpaces) throws IOException
  {
      if (dataSpaces == null)
         throw new IOException("dataSpaces");
      
      OutputSink output = dataSpaces.openOutput("Version", 18);
      DataSpaceVersion version = new DataSpaceVersion();
      
      version.write(output);
      output.release();
  }
  
}

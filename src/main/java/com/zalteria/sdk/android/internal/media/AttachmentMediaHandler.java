/*
 * Resolves the encrypted folder for each attachment type and the shared encrypted thumbnail
 * folder, and passes them to the decrypt and encrypt routines of BaseMediaHandler. It also copies
 * and moves files between those folders and other paths. One lazily created instance is shared
 * through getInstance.
 */
package com.zalteria.sdk.android.internal.media;

import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.common.util.FileUtils;
import com.zalteria.sdk.android.internal.common.util.ZKFileUtil;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;
import com.zalteria.sdk.android.internal.service.util.SimpleCrypto;

import java.io.File;

public class AttachmentMediaHandler extends BaseMediaHandler {
	
	private static final boolean DBG = false;
	private static final String TAG = AttachmentMediaHandler.class.getSimpleName();
	private static AttachmentMediaHandler mInstance;
	
	private AttachmentMediaHandler() {
	}
	
	/**
	 * The hash is used as the file name exactly as given, with no type extension appended, unlike
	 * the two InPath variants. The plaintext goes into the type's temporary folder.
	 */
	public String decryptImage(String imageHash, ZKMessage.ZKAttachmentType type, String key){
		File fTemp = new File(ZKFileUtil.getEncTempFilePath(type));
		File fsrc = new File(ZKFileUtil.getEncFilePath(type));
		return decryptFile(fsrc, fTemp, imageHash, key);
	}
	
	public String decryptMediaInPath(String imageHash, String folder, ZKMessage.ZKAttachmentType type, String keyString){
		File fTemp = new File(folder);
		File fsrc = new File(ZKFileUtil.getEncFilePath(type));
		// The extension is appended here. For hash "ab12" and a type whose extension is ".jpg",
		// both the encrypted source and the plaintext in folder are named "ab12.jpg".
		return decryptFile(fsrc, fTemp, imageHash + ZKFileUtil.getFileExtension(type), keyString);
	}
	
	public String decryptMediaThumbInPath(String imageHash, String folder, ZKMessage.ZKAttachmentType type, String keyString){
		File fTemp = new File(folder);
		File fsrc = new File(ZKIMManagerImpl.getInstance().getEncThumbnailFolder());
		return decryptFile(fsrc, fTemp, imageHash + ZKFileUtil.getFileExtension(type), keyString);
	}
	
	public static AttachmentMediaHandler getInstance() {
		if(mInstance == null) mInstance = new AttachmentMediaHandler();
		return mInstance;
	}

	public String encryptFromTemp(String keyString, String fileHash, ZKMessage.ZKAttachmentType type) {
		String tPath = ZKFileUtil.getEncTempFilePath(type);
		String fPath = ZKFileUtil.getEncFilePath(type);
		return encryptFromTemp(new File(tPath), new File(fPath), fileHash, keyString);
	}

	public void moveEncFileToPath(String fileHash, String path, 
					ZKMessage.ZKAttachmentType type, boolean thumbnail) {
		String fileName = fileHash + ZKFileUtil.getFileExtension(type);
		File toFolder = new File(path);
		File fEncDir = new File(thumbnail ? 
				ZKIMManagerImpl.getInstance().getEncThumbnailFolder() :
					ZKFileUtil.getEncFilePath(type));
		File file = new File(fEncDir, fileName);
		// Nothing happens when the encrypted file is absent.
		if(!file.exists()) return;
		// The copy is named by SimpleCrypto.md5 of the hash alone, without the type extension,
		// while the source name carries the extension.
		String toFileName = SimpleCrypto.md5(fileHash);
		File toFile = new File(toFolder, toFileName);
		FileUtils.copyFile(file.getPath(), toFile.getPath());
	}

	public void moveFileToEncFolders(String fileHash, File from, ZKMessage.ZKAttachmentType type, boolean thumb) {
		File file = new File(thumb ? 
				ZKIMManagerImpl.getInstance().getEncThumbnailFolder() :
					ZKFileUtil.getEncFilePath(type));
		String fileName = fileHash + ZKFileUtil.getFileExtension(type);
		File dest = new File(file, fileName);
		// An existing destination is kept and from is left where it is; a failed move is only
		// printed.
		if(dest.exists()) return;
		try {
			FileUtils.moveFile(from.getPath(), dest.getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}

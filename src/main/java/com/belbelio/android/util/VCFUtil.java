/*
 * Turns vCard (.vcf) data into app values. getContactDetails and getContactName each read a vCard
 * file from a path and parse it with ez-vcard. getVCard goes the other way: it asks the contacts
 * provider, through the application context, for one contact as vCard text and writes that text to
 * a new file under the app cache. The two readers repeat the same read-then-parse steps
 * independently. They return null or an empty string, rather than throwing, when the path is empty
 * or the file cannot be read.
 */
package com.belbelio.android.util;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.belbelio.android.model.VCFContact;
import com.jaltebex.VykeApplication;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Photo;
import ezvcard.property.Telephone;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VCFUtil {

    private static final String V_CARD_DISPLAY_NAME = "FN";
    private static final String V_CARD_NUMBER = "TEL";
    private static final String V_CARD_PHOTO = "PHOTO";

    /**
     * return VCFContact can throw an exception
     * <p>
     * ####Requires exception handling
     */
    public static VCFContact getContactDetails(String path) {
        ZVLog.d("xxxx", "VCF file : " + path);
        // An empty or null path returns null before any file access.
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        BufferedReader bufferedReader = null;
        String vCardText = "";
        try {
            // The whole file is decoded as UTF-8 and rebuilt line by line with \n, so CRLF line
            // endings reach the parser as LF.
            bufferedReader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(path), "UTF-8"));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                vCardText += line + "\n";
            }
            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure to open or read, including a missing file, yields null rather than an
            // exception.
            return null;
        } finally {
            // This closes the reader when reading threw before the close above; a second close on
            // a BufferedReader does nothing.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Parsing errors are not caught here and reach the caller
        VCard vCard = Ezvcard.parse(vCardText).first();
        // first() takes only the first card in the text, so later cards are ignored; text with no
        // card at all gives null.
        if (vCard == null) {
            return null;
        }

        VCFContact vcfContact = new VCFContact();
        // FN is optional in a vCard, so name is set only when the card has one.
        if (vCard.getFormattedName() != null) {
            vcfContact.name = vCard.getFormattedName().getValue();
        }

        List<Telephone> telephones = vCard.getTelephoneNumbers();
        ArrayList<String> numbers = new ArrayList<String>();
        if (telephones != null) {
            for (int i = 0; i < telephones.size(); i++) {
                Telephone phone = telephones.get(i);
                // Entries with no text value, such as a TEL given only as a URI, are skipped. The
                // list can therefore be shorter than the TEL count, but it is never null.
                if (phone != null && phone.getText() != null) {
                    numbers.add(phone.getText());
                }
            }
        }
        vcfContact.mobileNumbers = numbers;
        if (vCard.getPhotos() != null) {
            // Each qualifying photo overwrites photo, so when several qualify the last one wins.
            for (Photo photo : vCard.getPhotos()) {
                String photoUrl = photo.getUrl();
                // Photos without a URL are skipped entirely, even if they carry inline data.
                if (photoUrl == null) {
                    continue;
                }
                vcfContact.photo = photoUrl;
                byte[] decodedBytes = photo.getData();
                if (decodedBytes == null) {
                    continue;
                }
                // Inline bytes replace the URL just stored and are decoded with the platform
                // default charset.
                String data = new String(decodedBytes);
                vcfContact.photo = data;
            }
        }

        return vcfContact;
    }

    private static HashMap<String, String> mCacheContactName = new HashMap<String, String>();

    /**
     * Uses the same read and parse steps as getContactDetails but returns only the FN value. Every
     * handled failure gives an empty string instead of null.
     */
    public static String getContactName(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }

        if (mCacheContactName.containsKey(path)) {
            return mCacheContactName.get(path);
        }

        BufferedReader bufferedReader = null;
        String vCardText = "";
        try {
            bufferedReader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(path), "UTF-8"));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                vCardText += line + "\n";
            }
            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        VCard vCard = Ezvcard.parse(vCardText).first();
        if (vCard == null) {
            return "";
        }

        // A card without FN also yields an empty string, so a caller cannot tell it apart from a
        // read failure.
        if (vCard.getFormattedName() == null) {
            return "";
        }
        return vCard.getFormattedName().getValue();
    }

    /**
     * targetUri is appended as a path segment to CONTENT_VCARD_URI, so it must be a contact lookup
     * key. The method returns the written file's path, or null if the provider gives no descriptor
     * or any step throws.
     */
    public static String getVCard(String targetUri) {
        // The millisecond timestamp gives each export its own name, for example 12345.vcf.
        String path = System.currentTimeMillis() + ".vcf";
        String strPath = null;
        File file = null;
        FileOutputStream fileOutputStream = null;
        AssetFileDescriptor assetFileDescriptor = null;
        FileInputStream fileInputStream = null;

        Uri vCardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, targetUri);
        try {
            assetFileDescriptor = VykeApplication
                    .getApplication()
                    .getApplicationContext()
                    .getContentResolver()
                    .openAssetFileDescriptor(vCardUri, "r");
            if (assetFileDescriptor == null) {
                return null;
            }
            fileInputStream = assetFileDescriptor.createInputStream();
            // getDeclaredLength returns -1 (unknown length) when the provider cannot tell, and a
            // 4096-byte buffer is used then. The size only affects chunking, because the loop
            // reads until end of stream.
            int vcfFileLength = (int) assetFileDescriptor.getDeclaredLength();
            if (vcfFileLength <= 0) {
                vcfFileLength = 4096 * 1;
            }
            byte[] buffer = new byte[vcfFileLength];
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            int count;
            while ((count = fileInputStream.read(buffer)) != -1) {
                content.write(buffer, 0, count);
            }

            // A directory named Demo-vcard is created under the cache directory when absent.
            file = new File(VykeApplication.getApplication().getCacheDir(), "Demo-vcard");
            strPath = file.getAbsolutePath();

            if (!file.exists()) {
                file.mkdir();
            }

            // The timestamp name is joined to the directory path with no separator, giving for
            // example <cache>/Demo-vcard12345.vcf.
            strPath = strPath + path;
            fileOutputStream = new FileOutputStream(strPath, true);
            content.writeTo(fileOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closes output, then input, then the descriptor, each in its own try so that one
            // failed close does not skip the rest.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (assetFileDescriptor != null) {
                try {
                    assetFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only when the try block completed, so strPath is the full path of the written
        // file.
        return strPath;
    }

}

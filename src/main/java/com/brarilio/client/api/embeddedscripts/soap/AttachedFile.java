package com.brarilio.client.api.embeddedscripts.soap;

/**
 * A parameter value whose file is uploaded with the call.
 * AttachedFile
 */
public class AttachedFile {

    private String fileName = null;

    public AttachedFile(String a_fileName) {
        fileName = a_fileName;
    }

    /**
     * Returns the path of the file to upload
     *
     * @return String - The file path
     */
    public String getFileName() {
        return fileName;
    }
}

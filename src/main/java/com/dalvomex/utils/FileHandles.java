/*
 * Static factories that build FileHandle objects for each storage kind, and a helper that adds a
 * locking wrapper.
 */
package com.dalvomex.utils;

import java.io.File;

public final class FileHandles {

    private FileHandles() {

    }

    public static FileHandle assets(String path) {
        return new FileHandle(path, FileType.ASSETS);
    }

    public static FileHandle sdcard(String path) {
        return new FileHandle(path, FileType.SDCARD);
    }

    public static FileHandle files(String path) {
        return new FileHandle(path, FileType.FILES);
    }

    public static FileHandle absolute(File file) {
        return new FileHandle(file, FileType.ABSOLUTE);
    }

    public static FileHandle absolute(FileHandle dir,String path) {
        return new FileHandle(new File(dir.getFile(),path), FileType.ABSOLUTE);
    }


    public static FileHandle cache(String path) {
        return new FileHandle(path, FileType.CACHE);
    }

    
    /**
     * Returns an existing wrapper unchanged, so a handle is never wrapped twice.
     */
    public static FileHandle synchronizedHandle(FileHandle handle){
    	
    	if(handle instanceof FileHandle.ConcurrentFileHandle){
    		return handle;
    	}else{
    		return new FileHandle.ConcurrentFileHandle(handle);
    	}

    }



    /**
     * Package-private kind that decides the base directory and which operations are allowed.
     */
    enum FileType {
        ASSETS, SDCARD, FILES, ABSOLUTE, CACHE
    }


}

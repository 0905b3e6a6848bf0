/*
 * Wraps a File as a Glide resource so a decoder can return the file itself.
 */
package app.image;

import com.bumptech.glide.load.resource.SimpleResource;

import java.io.File;

public class FileLoadResource extends SimpleResource<File> {


    public FileLoadResource(File file) {
        super(file);
    }
}

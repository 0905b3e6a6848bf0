package request;

import java.io.File;
import java.io.IOException;

import network.ResultCallback;

/**
 * Downloads the file at a URL the app was given into a local file; the result is that file.
 */
public class FileRequest extends BaseRequest<File> {
    private final File target;

    public FileRequest(String url, File target, ResultCallback<File> callback) {
        super("GET", url, callback);
        this.target = target;
        securityLevel = SecurityLevel.NORMAL;
    }

    @Override
    public File getDownloadTarget() {
        return target;
    }

    /**
     * The body is already in the target file; an empty file counts as no reply.
     */
    @Override
    public File parseStringResponse(boolean httpOk, String body) throws IOException {
        if (!target.isFile() || target.length() == 0) {
            throw new IOException("nothing downloaded to " + target);
        }
        return target;
    }
}

/*
 * Writes the final image as a JPEG file, and also provides an HTTP multipart upload of a file.
 * doOperation estimates the memory that the full-resolution result needs. If it fits, the whole
 * image is requested once and compressed with Bitmap.compress; otherwise the image is requested in
 * horizontal strips that are streamed through ImglyJpeg. Export progress is reported to the
 * operator along the way. Finally, EXIF data from the source file is written to the output with
 * its orientation tag set to 1, because the loaded pixels were already rotated by the source
 * angle.
 */
package ly.img.android.sdk.operator;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import ly.img.android.sdk.exif.Exify;
import ly.img.android.sdk.exif.modes.ExifMode;
import ly.img.android.sdk.models.chunk.ChunkModelInterface;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorSaveSettings;
import ly.img.android.sdk.utils.ImglyJpeg;
import ly.img.android.ui.utilities.MemoryUtility;

public class ImageSaveOperation extends AbstractOperation<EditorSaveSettings> {

    public ImageSaveOperation() {
        super(EditorSaveSettings.class);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    protected Priority getDefaultPriority() {
        return Priority.SHOW;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getId() {
        return this.getClass().getName();
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public synchronized ChunkModelInterface.RequestResult doOperation(Operator operator, final EditorSaveSettings settings, final ChunkModelInterface.ResultRegion resultRegion) {
        ChunkModelInterface.RequestResult result = resultRegion.getRequestResult();
        ChunkModelInterface.Request sourceRequest = resultRegion.generateSourceRequest();

        // The full-scale size of the previous result is used; if either side is under 32 pixels,
        // the result is returned without writing a file.
        Rect resultRect = getRectFromPrevious(operator, 1);
        if(resultRect.height() < 32 || resultRect.width() < 32) return result;

        // Sampling 1 requests the source at full resolution for the export.
        sourceRequest.setSourceSampling(1);

        // A quarter of the maximum free memory is the budget for one slice.
        long maxFreeMemory = MemoryUtility.getMaxFreeMemory() / 4;

        BigDecimal areaBigValue = new BigDecimal(resultRect.width()).multiply(new BigDecimal(resultRect.height()));

        // Number of slices needed so that one slice fits into the available memory
        BigDecimal mem = areaBigValue.multiply(getTotalValue(operator)).multiply(new BigDecimal(4)).divide(new BigDecimal(maxFreeMemory), mathContext);
        mem = mem.max(BigDecimal.ONE);
        // intValue truncates, and max keeps the count at least 1. For example, 4000 by 3000 times
        // a total of 3 times 4 bytes is 144,000,000; against a 48,000,000 budget that gives 3
        // strips, and any value below 2 means a single pass.
        int heightDiv = mem.intValue();


        OutputStream outputStream = null;


        File f = null;
        try {
            f = new File(settings.generateOutputFilePath());

            // With height 3000 and 3 strips, each strip is 1000 rows, already a multiple of 8;
            // 1001 rows would round up to 1008, and a width of 4003 is cut to 4000.
            final int heightSlice = resultRect.height() / heightDiv;
            final int widthSlice = resultRect.width() / 8 * 8;// rounded down to a multiple of 8
            final int heightRealSlice = (heightSlice + 7) / 8 * 8;// rounded up to a multiple of 8
            outputStream = new BufferedOutputStream(new FileOutputStream(f));

            if (heightDiv > 1) {
                // The encoder is given the strip width, the full height, the strip height and the
                // quality, and the strips are then fed to it in order.
                ImglyJpeg imglyJpeg = new ImglyJpeg(widthSlice, resultRect.height(), heightRealSlice, settings.getJpegQuality(), outputStream);
                int height = 0;
                // Each step moves down one real strip height, while height counts finished strips
                // for the progress report.
                for (int y = resultRect.top; y < resultRect.height(); y += heightRealSlice) {
                    updateExportProgress(operator, 0, height++, heightDiv);

                    Rect sourceRect = new Rect(resultRect.left, y, resultRect.left + widthSlice, y + heightRealSlice);
                    sourceRequest.setRect(sourceRect);


                    // Memory is collected before each large strip request to make room for its
                    // bitmap.
                    System.gc();
                    ChunkModelInterface.SourceRequestAnswer answer = requestSource(operator, sourceRequest);
                    int numberOfTries = 5;
                    // A missing answer or bitmap is requested again up to five times, one second
                    // apart, with a garbage collection before each try.
                    while ((answer == null || answer.getAsBitmap() == null) && numberOfTries > 0) {
                        // Try to free as much memory as possible
                        System.gc();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            //Nothing
                        }
                        answer = requestSource(operator, sourceRequest);
                        numberOfTries--;
                    }
                    // Still missing after the last try: the export fails like an I/O failure.
                    if (answer == null || answer.getAsBitmap() == null) return null;
                    System.gc();

                    // Each strip is appended to the JPEG stream, and its bitmap can be freed
                    // before the next request.
                    imglyJpeg.compressBitmapChunk(answer.getAsBitmap());
                    System.gc();
                }
                // The JPEG end is written only after all strips have been compressed.
                imglyJpeg.writeFileEnd();

                updateExportProgress(operator, 0, 1, 1);

            } else {
                updateExportProgress(operator, 0, 0, 1);
                // In the single-pass case, one request covers the whole result rect.
                sourceRequest.setRect(resultRect);
                ChunkModelInterface.SourceRequestAnswer answer = requestSource(operator, sourceRequest);
                if (answer == null || answer.getAsBitmap() == null) return null;
                Bitmap bitmap = answer.getAsBitmap();

                bitmap.compress(Bitmap.CompressFormat.JPEG, settings.getJpegQuality(), outputStream);
                updateExportProgress(operator, 0, 1, 1);
            }


            // The data is flushed before EXIF is written, so the file on disk is complete when
            // writeExif handles it.
            outputStream.flush();

            ExifMode exifMode = settings.getExifMode();
            exifMode.setExifTagValue(Exify.TAG.ORIENTATION, (short) 1);
            // EXIF data is carried over from the source image path to the written file.
            exifMode.writeExif(operator.getFrozenState(EditorLoadSettings.class).getImageSourcePath(), f.getAbsolutePath());

        } catch (MalformedURLException e) {
            e.printStackTrace();
            // MalformedURLException is a subclass of IOException and is handled the same way,
            // returning null to signal a failed export.
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Finally runs on every path out of the try, including the early null returns, so the
            // file stream is always closed once it has been opened.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReady(EditorSaveSettings model) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BigDecimal getSamplingFactor(Operator operator, EditorSaveSettings stateModel) {
        // The factor is 1.5 plus whatever extra allocation ImglyJpeg reports for its encoding
        // buffers.
        return new BigDecimal("1.5").add(ImglyJpeg.allocationFactor());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rect getResultRect(Operator operator, float sampling) {
        // Saving does not change the geometry, so the result size equals that of the previous
        // operation.
        return getRectFromPrevious(operator, sampling);
    }




    /**
     * Multipart bodies separate their header lines and parts with CRLF.
     */
    private static final String LINE_FEED = "\r\n";
    /**
     * A counter shared by all instances, used to name each upload image_0, image_1 and so on.
     */
    private static int id = 0;

        /**
         * Sends uploadFile to serverURL as a multipart/form-data POST, with a text part
         * result[name] and a file part result[image]. It returns the HTTP status code, and I/O
         * errors propagate to the caller.
         */
        public int doUpload(File uploadFile, String serverURL) throws IOException {
        int response = 0;

        // This string marks the start and end of each part in the body and must match the boundary
        // given in the Content-Type header.
        String boundary = "===" + "askdkasdwmaxksdjkndijwqndqndqwj" + "===";
        String charset = "UTF-8";


            HttpURLConnection conn = (HttpURLConnection) new URL(serverURL).openConnection();

                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type",
                        "multipart/form-data;boundary=" + boundary);
                OutputStream outputStream = conn.getOutputStream();
                // The writer and the raw stream write to the same connection output, so the writer
                // is flushed before raw bytes are written to keep the headers ahead of the file
                // data.
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, charset));




                writer.append("--" + boundary).append(LINE_FEED);
                writer.append("Content-Disposition: form-data; name=\"result[name]\"")
                        .append(LINE_FEED);
                writer.append("Content-Type: text/plain; charset=" + charset).append(
                        LINE_FEED);
                writer.append(LINE_FEED);
                // The post-increment gives each upload made in this process a distinct name.
                writer.append("image_" + id++);
                writer.append(LINE_FEED);
                writer.flush();

                    String fileName = "image.jpg";
                    writer.append("--" + boundary).append(LINE_FEED);
                    writer.append(
                            "Content-Disposition: form-data; name=\"result[image]\"; filename=\""
                                    + fileName + "\"")
                            .append(LINE_FEED);
                    writer.append(
                            "Content-Type: image/jpeg")
                            .append(LINE_FEED);
                    writer.append(
                            "Content-Transfer-Encoding: binary")
                            .append(LINE_FEED);
                    writer.append(LINE_FEED);
                    writer.flush();

                    FileInputStream inputStream = new FileInputStream(uploadFile);
                    try {
                        // The file is copied to the connection in 4 KB blocks until read returns
                        // -1.
                        byte[] buffer = new byte[4096];
                        int bytesRead = -1;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        inputStream.close();
                    }
                    outputStream.flush();

                    // A CRLF ends the binary part before the closing boundary.
                    writer.append(LINE_FEED).flush();


                // The closing boundary, with its trailing two dashes, marks the end of the
                // multipart body.
                writer.append("--" + boundary + "--").append(LINE_FEED);

                writer.close();
                outputStream.close();
                // checks server's status code
                response = conn.getResponseCode();
                // The connection is disconnected only after the response code has been read.
                conn.disconnect();

        return response;
    }
}

package ly.img.android.sdk.models.state;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import java.io.File;

import ly.img.android.processor.StateEvents;
import ly.img.android.sdk.exif.modes.ExifMode;
import ly.img.android.sdk.exif.modes.ExifModeCopyNothing;
import ly.img.android.sdk.models.constant.Directory;
import ly.img.android.sdk.models.state.manager.Settings;

/**
 * Export settings: JPEG quality, save policy, output location and EXIF mode. The parceled fields
 * are written and read in one fixed order.
 */
public class EditorSaveSettings extends Settings<EditorSaveSettings.Event> {
    /**
     * Used as parcelable implementation
     */
    public static final Parcelable.Creator<EditorSaveSettings> CREATOR = new Parcelable.Creator<EditorSaveSettings>() {
        @Override
        public EditorSaveSettings createFromParcel(Parcel in) {
            return new EditorSaveSettings(in);
        }

        @Override
        public EditorSaveSettings[] newArray(int size) {
            return new EditorSaveSettings[size];
        }
    };

    private int jpegQuality = 80;
    private SavePolicy savePolicy = SavePolicy.RETURN_ALWAYS_ONLY_OUTPUT;

    private String outputFolderPath = null;
    private String filePrefix = null;
    private String outputFilePath = null;
    private ExifMode exifMode = null;

    public EditorSaveSettings() {
        super(EditorSaveSettings.Event.class);
        exifMode = new ExifModeCopyNothing();
    }


    /**
     * Fields are read in exactly the order writeToParcel writes them. Changing one side without
     * the other shifts every later value.
     */
    protected EditorSaveSettings(Parcel in) {
        super(in);
        jpegQuality = in.readInt();

        int ordinal = in.readInt();
        // -1 stands for a null policy. Other values are SavePolicy ordinals, so reordering that
        // enum changes what a parceled value restores to.
        savePolicy = ordinal != -1 ? SavePolicy.values()[ordinal] : null;

        outputFolderPath = in.readString();
        filePrefix = in.readString();
        outputFilePath = in.readString();
        exifMode = in.readParcelable(ExifMode.class.getClassLoader());
    }


    /**
     * Generate output file path and create its parent directory if missing
     *
     * @return the output file path
     */
    public String generateOutputFilePath() {
        // An explicit or earlier generated path wins. The generated name is stored, so repeated
        // calls return the same file until a setter clears outputFilePath.
        if (outputFilePath == null) {
            String path = outputFolderPath != null
                    ? outputFolderPath
                    : Environment.getExternalStoragePublicDirectory(Directory.DCIM.dir).getAbsolutePath();
            // With prefix "img_" and a clock of 1000 ms, the result is "<folder>/img_1000.jpg".
            String prefix = filePrefix != null ? filePrefix : "img_";

            File file = new File(path);
            if (!file.exists()) {
                // The mkdirs result is ignored, so a folder that cannot be created only shows up
                // when the file is written.
                file.mkdirs();
            }
            outputFilePath = file.getAbsolutePath() + "/" + prefix + System.currentTimeMillis() + ".jpg";
        } else {
            // The path must contain "/". "/a/b/c.jpg" gives filename "c.jpg" and parent "/a/b".
            // Without a "/", the parent substring end becomes -1 and substring throws.
            String filename = outputFilePath.substring(outputFilePath.lastIndexOf("/") + 1);
            File file = new File(outputFilePath.substring(0, outputFilePath.length() - filename.length() - 1));

            if (!file.exists()) {
                file.mkdirs();
            }

        }
        return outputFilePath;
    }

    /**
     * Sets the ExifMode for save.
     * By default the mode {@link ExifModeCopyNothing} will be uses
     *
     * @param mode the to use mode
     * @return this
     */
    public EditorSaveSettings setExifMode(@NonNull ExifMode mode) {
        this.exifMode = mode;
        return this;
    }

    /**
     * Returns the current ExifMode for save operation
     *
     * @return the currently used mode
     */
    public ExifMode getExifMode() {
        return exifMode;
    }

    /**
     * Set to change the image os the output file.
     * If set the other export settings like export dir and file prefix will be ignored
     *
     * @param outputFilePath witch shout should be used for export
     * @return this
     */
    public EditorSaveSettings setOutputFilePath(@NonNull String outputFilePath) {
        // Prefix and folder are cleared so the explicit path is used as-is by
        // generateOutputFilePath.
        filePrefix = null;
        this.outputFilePath = outputFilePath;
        outputFolderPath = null;
        this.notifyEvent(Event.OUTPUT_PATH);
        return this;
    }

    public int getJpegQuality() {
        return jpegQuality;
    }

    /**
     * Set the jpeg quality settings in the range between 0 and 100.
     * By default this is 80.
     * 0 means lowest quality and 100 means highest quality
     *
     * @param jpegQuality {@link IntRange} (from = 0, to = 100)
     * @return this
     */
    public EditorSaveSettings setJpegQuality(@IntRange(from = 0, to = 100) int jpegQuality) {
        this.jpegQuality = jpegQuality;
        this.notifyEvent(Event.JPEG_QUALITY);
        return this;
    }

    /**
     * Sets the image save mode
     *
     * @param savePolicy the required setting
     * @return this
     * @see SavePolicy
     */
    public EditorSaveSettings setSavePolicy(SavePolicy savePolicy) {
        this.savePolicy = savePolicy;
        return this;
    }

    /**
     * Returns the save policy. If the source is delete protected,
     * a policy that would drop the source is switched to one that keeps it.
     *
     * @return the save policy
     */
    public SavePolicy getSavePolicy() {
        // A protected source rewrites the stored field itself, so the kept-source policy stays
        // after this call. Each RETURN_ policy maps to the KEEP_SOURCE_ policy with the same
        // output rule.
        boolean deleteProtectedSource = findStateModel(EditorLoadSettings.class).isDeleteProtectedSource();
        if(deleteProtectedSource) {
            switch (savePolicy) {
                case KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT:
                case KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY:
                    break;
                case RETURN_ALWAYS_ONLY_OUTPUT:
                    savePolicy = SavePolicy.KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT;
                    break;
                case RETURN_SOURCE_OR_CREATE_OUTPUT_IF_NECESSARY:
                    savePolicy = SavePolicy.KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY;
                    break;
            }
        }
        return savePolicy;
    }

    /**
     * Set the destination directory, where the exported image should stored.
     *
     * @param outputFolderPath set this value to null to request the default directory;
     * @return this
     */
    @NonNull
    public EditorSaveSettings setExportDir(String outputFolderPath) {
        // Clearing the file path makes the next generateOutputFilePath build a fresh name. A null
        // folder falls back to the public DCIM directory.
        this.outputFilePath = null;
        this.outputFolderPath = outputFolderPath;
        this.notifyEvent(Event.OUTPUT_PATH);
        return this;
    }

    /**
     * Set the base directory and the image prefix,
     * where the exported image should stored
     *
     * @param directory the directory witch should used for file export
     * @param subFolder a subFolder in the requested public directory. If it doesn't exist the editor will try to create it
     * @return this
     */
    @NonNull
    public EditorSaveSettings setExportDir(@NonNull Directory directory, @NonNull String subFolder) {
        // The sub folder is not created here. generateOutputFilePath creates it when the name is
        // built.
        File dir = Environment.getExternalStoragePublicDirectory(directory.dir);
        dir = new File(dir, subFolder);

        this.outputFilePath = null;
        this.outputFolderPath = dir.getAbsolutePath();
        this.notifyEvent(Event.OUTPUT_PATH);
        return this;
    }

    /**
     * Set the default prefix for the export file name.
     * Also will set the path calculated output path null
     * @param exportPrefix the prefix witch should used for export file name
     * @return this
     */
    public EditorSaveSettings setExportPrefix(String exportPrefix) {
        filePrefix = exportPrefix;
        // Clears the generated path so the new prefix takes effect on the next
        // generateOutputFilePath call.
        outputFilePath = null;
        this.notifyEvent(Event.OUTPUT_PATH);
        return this;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(jpegQuality);
        // -1 marks a null policy and matches the check in the parcel constructor.
        dest.writeInt(savePolicy == null ? -1 : savePolicy.ordinal());

        dest.writeString(outputFolderPath);
        dest.writeString(filePrefix);
        dest.writeString(outputFilePath);

        dest.writeParcelable(exifMode, flags);
    }


    /**
     * All Event witch can be trigged vom {@link EditorSaveSettings}
     */
    @StateEvents
    public enum Event {
        OUTPUT_PATH,
        JPEG_QUALITY,
        CHANGE_SIZE,
    }

    /**
     * Save policy witch tells the used what should the editor do,
     * if he opens an editor and he leaves the editor
     */
    public enum SavePolicy {
        /**
         * Ordinals are parceled, so new values belong at the end.
         */
        RETURN_ALWAYS_ONLY_OUTPUT, // default
        RETURN_SOURCE_OR_CREATE_OUTPUT_IF_NECESSARY,

        KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT,
        KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY,
    }
}

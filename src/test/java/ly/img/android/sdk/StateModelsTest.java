/*
 * Robolectric tests check the editor's state models as a StateHandler binds them. They cover
 * setting clamps and events, reading image info on load, choosing the crop aspect and frame, the
 * EditorMenuState tool stack, output paths and save policy, parceling, frozen snapshots, focus
 * scaling and the replacement of worker tasks. Models fetched with getStateModel belong to the
 * handler, so models fetched in different places are the same instance. loadInto creates
 * CropSettings and FrameSettings before loading, so they exist when the load runs. Callbacks
 * collect event ordinals into lists, and the assertions check those lists afterwards.
 */
package ly.img.android.sdk;

import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import ly.img.android.R;
import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.sdk.models.config.CropAspectConfig;
import ly.img.android.sdk.models.config.FrameConfig;
import ly.img.android.sdk.models.constant.ForceCrop;
import ly.img.android.sdk.models.state.CropSettings;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorMenuState;
import ly.img.android.sdk.models.state.EditorSaveSettings;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.FilterSettings;
import ly.img.android.sdk.models.state.FocusSettings;
import ly.img.android.sdk.models.state.FrameSettings;
import ly.img.android.sdk.models.state.ImgLyConfig;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.OrientationSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.models.state.manager.StateObservable;
import ly.img.android.sdk.tools.AbstractEditorTool;
import ly.img.android.sdk.tools.CropEditorTool;
import ly.img.android.sdk.tools.EditorToolMenu;
import ly.img.android.sdk.tools.FocusEditorTool;
import ly.img.android.sdk.utils.ThreadUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class StateModelsTest {
    private static final int DRAWABLE = R.drawable.imgly_icon_option_crop_custom;
    /**
     * Later tests compare the aspect by identity with assertSame, so each aspect must be this one
     * shared instance.
     */
    private static final AbstractConfig.AspectConfigInterface ASPECT_4_3 = new CropAspectConfig(R.string.imgly_crop_name_custom, DRAWABLE, 4 / 3f);
    private static final AbstractConfig.AspectConfigInterface ASPECT_16_9 = new CropAspectConfig(R.string.imgly_crop_name_custom, DRAWABLE, 16 / 9f);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void filterIntensityIsClampedAndFiresItsEvent() {
        StateHandler handler = new StateHandler();
        final List<Integer> events = new ArrayList<>();
        FilterSettings filterSettings = handler.getStateModel(FilterSettings.class);
        filterSettings.addCallback((model, eventNumber) -> events.add(eventNumber));

        // Values outside 0 to 1 are clamped: 1.3 becomes 1 and -0.2 becomes 0. Each set fires one
        // event, which gives two events here.
        filterSettings.setIntensity(1.3f);
        assertEquals(1f, filterSettings.getIntensity(), 0f);
        filterSettings.setIntensity(-0.2f);
        assertEquals(0f, filterSettings.getIntensity(), 0f);
        assertEquals(2, events.size());
        assertEquals(FilterSettings.Event.INTENSITY.ordinal(), (int) events.get(0));
    }

    @Test
    public void loadingReadsTheImageInfoAndFitsTheImageIntoThePreview() throws Exception {
        // The EXIF tag rotates the 400 by 300 pixels by 90 degrees, so the source is reported as
        // 300 wide and 400 high.
        File jpeg = TestImages.jpeg(folder.getRoot(), 400, 300, ExifInterface.ORIENTATION_ROTATE_90);
        StateHandler handler = TestImages.load(jpeg, 600, 600);

        EditorLoadSettings loadSettings = handler.getStateModel(EditorLoadSettings.class);
        assertEquals(90, loadSettings.getImageSourceAngle());
        assertEquals(300, loadSettings.getImageSourceWidth());
        assertEquals(400, loadSettings.getImageSourceHeight());
        // Fitting 300 by 400 into 600 by 600 scales it by 1.5 to 450 by 600, centred at left (600
        // - 450) / 2 = 75 and right 525.
        assertEquals(new Rect(75, 0, 525, 600), handler.getStateModel(EditorShowState.class).getImageRect());
        // sampled down to the 64dp preview size, and turned upright
        assertEquals(75, EditorLoadSettings.getPreviewImage().getWidth());
        assertEquals(100, EditorLoadSettings.getPreviewImage().getHeight());
    }

    @Test
    public void theImageRectPicksTheClosestAspectAndAFrameOfTheGroup() throws Exception {
        StateHandler handler = new StateHandler();
        ImgLyConfig config = handler.getStateModel(ImgLyConfig.class);
        // Both aspects are appended, and then whatever entry sits at index 0 is removed.
        config.getCropConfig().add(ASPECT_16_9);
        config.getCropConfig().add(ASPECT_4_3);
        config.getCropConfig().remove(0);
        FrameConfig frame43 = new FrameConfig(DRAWABLE, 0, 4 / 3f, 5);
        config.getFrameConfig().add(new FrameConfig(DRAWABLE, 0, 16 / 9f, 5));
        config.getFrameConfig().add(frame43);
        // The frame at index 1 is chosen before loading; after the load, the frame must be
        // frame43.
        handler.getStateModel(FrameSettings.class).setFrameConfig(config.getFrameConfig().get(1));

        File jpeg = TestImages.jpeg(folder.getRoot(), 400, 300, 0);
        handler = loadInto(handler, jpeg);

        // The 400 by 300 image is exactly 4:3, which is nearer to 1.33 than to 16:9 (about 1.78).
        assertSame(ASPECT_4_3, handler.getStateModel(CropSettings.class).getAspect());
        assertSame(frame43, handler.getStateModel(FrameSettings.class).getFrameConfig());
        // the aspect matches the image, so the crop tool stays closed
        assertTrue(handler.getStateModel(EditorMenuState.class).getCurrentTool() instanceof EditorToolMenu);
    }

    @Test
    public void cropSettingsFireTheirCropRectOnAttachAndLoadWithNoAspectConfigured() throws Exception {
        StateHandler handler = new StateHandler();
        final List<Integer> events = new ArrayList<>();
        // The callback is registered before CropSettings is first fetched, so the event it fires
        // on attach is caught.
        handler.addCallback((model, event) -> {
            if (model instanceof CropSettings) events.add(event);
        });
        handler.getStateModel(ImgLyConfig.class).getCropConfig().clear();
        CropSettings cropSettings = handler.getStateModel(CropSettings.class);
        assertEquals(Arrays.asList(CropSettings.Event.CROP_RECT.ordinal()), events);

        loadInto(handler, TestImages.jpeg(folder.getRoot(), 400, 300, 0));
        // With the crop config cleared, the load falls back to a free-crop aspect.
        assertTrue(cropSettings.getAspect().isFreeCrop());
    }

    @Test
    public void aForcedOrUnmatchedAspectOpensTheCropTool() throws Exception {
        StateHandler handler = new StateHandler();
        // A forced 16:9 aspect wins over the 4:3 image and opens the crop tool, though no
        // configured aspect fits.
        handler.getStateModel(ImgLyConfig.class).setForceCrop(ASPECT_16_9, null);
        handler = loadInto(handler, TestImages.jpeg(folder.getRoot(), 400, 300, 0));
        assertSame(ASPECT_16_9, handler.getStateModel(CropSettings.class).getAspect());
        assertTrue(handler.getStateModel(EditorMenuState.class).getCurrentTool() instanceof CropEditorTool);

        handler = new StateHandler();
        // SHOW_ALWAYS opens the crop tool even with the default config, and the aspect stays free
        // crop.
        handler.getStateModel(CropSettings.class).setForceCropMode(ForceCrop.SHOW_ALWAYS);
        handler = loadInto(handler, TestImages.jpeg(folder.getRoot(), 400, 300, 0));
        assertTrue(handler.getStateModel(CropSettings.class).getAspect().isFreeCrop());
        assertTrue(handler.getStateModel(EditorMenuState.class).getCurrentTool() instanceof CropEditorTool);
    }

    @Test
    public void theToolStackOpensLeavesAndRevertsTools() throws Exception {
        StateHandler handler = loadInto(new StateHandler(), TestImages.jpeg(folder.getRoot(), 400, 300, 0));
        EditorMenuState menuState = handler.getStateModel(EditorMenuState.class);
        CropSettings cropSettings = handler.getStateModel(CropSettings.class);
        final List<Integer> events = new ArrayList<>();
        menuState.addCallback((model, eventNumber) -> events.add(eventNumber));
        // The first configured tool serves as the crop tool; reverting it below restores the crop
        // aspect.
        AbstractEditorTool cropTool = (AbstractEditorTool) handler.getStateModel(ImgLyConfig.class).getTools().get(0);
        FocusEditorTool focusTool = new FocusEditorTool();

        menuState.openMainTool(cropTool);
        menuState.openSubTool(focusTool);
        // The base menu plus the two opened tools gives 3 entries; going back without revert only
        // pops the focus tool.
        assertEquals(3, menuState.getToolStack().size());
        menuState.goBackwards(false);
        assertSame(cropTool, menuState.getCurrentTool());

        // The aspect as it stood once the crop tool was open; goBackwards(true) must undo the
        // later change to 4:3.
        AbstractConfig.AspectConfigInterface picked = cropSettings.getAspect();
        cropSettings.setAspect(ASPECT_4_3);
        menuState.goBackwards(true);
        assertSame(picked, cropSettings.getAspect());
        assertTrue(menuState.getCurrentTool() instanceof EditorToolMenu);
        assertEquals(EditorMenuState.Event.LEAVE_AND_REVERT_TOOL.ordinal(), (int) events.get(events.size() - 1));

        menuState.openMainTool(cropTool);
        // openMainMenu drops every tool above the base menu and fires LEAVE_TOOL rather than the
        // revert event.
        menuState.openMainMenu();
        assertEquals(1, menuState.getToolStack().size());
        assertEquals(EditorMenuState.Event.LEAVE_TOOL.ordinal(), (int) events.get(events.size() - 1));

        LayerListSettings.LayerSettings layer = focusLayer();
        // Selecting a layer opens the tool class it names; selecting null returns to the menu.
        handler.getStateModel(LayerListSettings.class).addLayer(layer).setSelected(layer);
        assertTrue(menuState.getCurrentTool() instanceof FocusEditorTool);
        handler.getStateModel(LayerListSettings.class).setSelected(null);
        assertTrue(menuState.getCurrentTool() instanceof EditorToolMenu);
    }

    @Test
    public void aLayersToolRevertsItsSettings() {
        StateHandler handler = new StateHandler();
        FocusSettings focus = handler.getStateModel(FocusSettings.class);
        LayerListSettings.LayerSettings layer = focusLayer();
        handler.getStateModel(LayerListSettings.class).addLayer(layer).setSelected(layer);
        // The focus tool was opened with mode NO_FOCUS, so going back with revert restores that
        // mode and closes the tool.
        focus.setFocusMode(FocusEditorTool.MODE.RADIAL);
        handler.getStateModel(EditorMenuState.class).goBackwards(true);
        assertEquals(FocusEditorTool.MODE.NO_FOCUS, focus.getFocusMode());
        assertTrue(handler.getStateModel(EditorMenuState.class).getCurrentTool() instanceof EditorToolMenu);
    }

    /**
     * A layer stub whose only meaningful value is its tool class; getLayer returns null.
     */
    private static LayerListSettings.LayerSettings focusLayer() {
        return new LayerListSettings.LayerSettings() {
            @Override
            public LayerListSettings.Layer getLayer() {
                return null;
            }

            @Override
            public Class<? extends AbstractEditorTool> getLayerToolClass() {
                return FocusEditorTool.class;
            }
        };
    }

    @Test
    public void theOutputPathIsMadeFromFolderAndPrefixOrGiven() {
        StateHandler handler = new StateHandler();
        EditorSaveSettings saveSettings = handler.getStateModel(EditorSaveSettings.class);
        File exportDir = new File(folder.getRoot(), "export");

        // The generated name is the prefix plus digits plus .jpg in the export folder; the folder
        // is created, and a second call returns the same path.
        String path = saveSettings.setExportDir(exportDir.getPath()).setExportPrefix("pre_").generateOutputFilePath();
        assertTrue(path, path.matches(exportDir.getAbsolutePath() + "/pre_\\d+\\.jpg"));
        assertTrue(exportDir.isDirectory());
        assertEquals(path, saveSettings.generateOutputFilePath());

        File given = new File(folder.getRoot(), "given/out.jpg");
        // A given output path is returned as set, and its parent folder is created.
        assertEquals(given.getPath(), saveSettings.setOutputFilePath(given.getPath()).generateOutputFilePath());
        assertTrue(given.getParentFile().isDirectory());

        // This is the same bound instance. Once the export folder is set to null, the path falls
        // back to DCIM with the img_ prefix, even though an output path was given above.
        String defaultPath = handler.getStateModel(EditorSaveSettings.class).setExportDir(null).generateOutputFilePath();
        assertTrue(defaultPath, defaultPath.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/img_"));
    }

    @Test
    public void aProtectedSourceKeepsTheSourceInTheSavePolicy() {
        StateHandler handler = new StateHandler();
        EditorSaveSettings saveSettings = handler.getStateModel(EditorSaveSettings.class);
        // The second argument is the delete-protection flag, as isDeleteProtectedSource shows in
        // the parcel test.
        handler.getStateModel(EditorLoadSettings.class).setImageSourcePath("/none.jpg", false);
        assertEquals(EditorSaveSettings.SavePolicy.RETURN_SOURCE_OR_CREATE_OUTPUT_IF_NECESSARY,
                saveSettings.setSavePolicy(EditorSaveSettings.SavePolicy.RETURN_SOURCE_OR_CREATE_OUTPUT_IF_NECESSARY).getSavePolicy());
        // Protecting the source turns the stored RETURN_SOURCE policy into KEEP_SOURCE when it is
        // read.
        handler.getStateModel(EditorLoadSettings.class).setImageSourcePath("/none.jpg", true);
        assertEquals(EditorSaveSettings.SavePolicy.KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY, saveSettings.getSavePolicy());
    }

    @Test
    public void settingsSurviveAParcel() {
        StateHandler handler = new StateHandler();
        CropSettings crop = handler.getStateModel(CropSettings.class).setAspect(ASPECT_4_3);
        // The stage is 400 by 400 with the image at rows 50 to 350, and the left edge is moved to
        // x = 100 before the relative region is compared.
        crop.getCropRect().setStageAndImageRect(new Rect(0, 0, 400, 400), new Rect(0, 50, 400, 350));
        crop.getCropRect().left.setCoordinate(100);
        CropSettings cropCopy = parcel(crop, CropSettings.CREATOR);
        assertEquals(ASPECT_4_3, cropCopy.getAspect());
        assertEquals(crop.getRelativeCropRegion(), cropCopy.getRelativeCropRegion());

        EditorLoadSettings loadCopy = parcel(new EditorLoadSettings().setImageSourcePath("/a.jpg", false), EditorLoadSettings.CREATOR);
        assertEquals("/a.jpg", loadCopy.getImageSourcePath());
        assertTrue(!loadCopy.isDeleteProtectedSource());

        EditorSaveSettings saveCopy = parcel(new EditorSaveSettings().setJpegQuality(42).setOutputFilePath("/x/y.jpg"), EditorSaveSettings.CREATOR);
        assertEquals(42, saveCopy.getJpegQuality());
        assertEquals("/x/y.jpg", saveCopy.generateOutputFilePath());
        assertNotNull(saveCopy.getExifMode());

        FilterSettings filter = new FilterSettings();
        filter.setIntensity(0.25f);
        FilterSettings filterCopy = parcel(filter, FilterSettings.CREATOR);
        assertEquals(0.25f, filterCopy.getIntensity(), 0f);
        assertNotNull(filterCopy.getFilter());

        FocusSettings focus = new FocusSettings().setFocusPosition(new BigDecimal("0.2"), new BigDecimal("0.3"), 45f, new BigDecimal("0.4"))
                .setFocusMode(FocusEditorTool.MODE.RADIAL);
        FocusSettings focusCopy = parcel(focus, FocusSettings.CREATOR);
        assertEquals(new BigDecimal("0.3"), focusCopy.getFocusY());
        assertEquals(45f, focusCopy.getFocusAngle(), 0f);
        assertEquals(FocusEditorTool.MODE.RADIAL, focusCopy.getFocusMode());

        FrameSettings frame = handler.getStateModel(FrameSettings.class).setFrameConfig(new FrameConfig(DRAWABLE, 0, 1f, 7));
        FrameSettings frameCopy = parcel(frame, FrameSettings.CREATOR);
        assertEquals(DRAWABLE, frameCopy.getFrameConfig().getFrameId());
        // The assertion expects the frame's hash code to equal 7, the last FrameConfig argument.
        assertEquals(7, frameCopy.hashCode());
    }

    @Test
    public void aFrozenSnapshotKeepsTheValuesOfTheFreeze() {
        StateHandler handler = new StateHandler();
        OrientationSettings orientation = handler.getStateModel(OrientationSettings.class).setRotation(90);
        // While frozen, getFrozenStateModel returns the values from the moment of freezing (90).
        // After unfreezing, it returns the live value (180).
        handler.freezeStates();
        orientation.setRotation(180);
        assertEquals(90, handler.getFrozenStateModel(OrientationSettings.class).getRotation());
        handler.unfreezeStates();
        assertEquals(180, handler.getFrozenStateModel(OrientationSettings.class).getRotation());

        try {
            // A model made with new is not bound to a handler, so reading a policy that depends on
            // other models throws.
            new EditorSaveSettings().getSavePolicy();
            fail("an unbound model found a model");
        } catch (StateObservable.StateUnbindedExeption expected) {
        }
    }

    @Test
    public void theFocusScaleContextMapsToAndFromThePreview() {
        FocusSettings focus = new FocusSettings();
        // The preview rect is 200 wide and 100 high at x = 10, so the default focus x of 110 is
        // the horizontal centre, 10 + 0.5 × 200.
        FocusSettings.ScaleContext context = focus.generateScaledContext(new Rect(10, 0, 210, 100));
        assertEquals(110f, context.getFocusX(), 0.001f);
        assertEquals(50f, context.getFocusRadius(), 0.001f);
        // The preview point (60, 25) maps back to (60 - 10) / 200 = 0.25 and 25 / 100 = 0.25.
        context.setFocusPosition(60, 25, 30, 2);
        assertEquals(0.25, focus.getFocusX().doubleValue(), 1e-6);
        assertEquals(0.25, focus.getFocusY().doubleValue(), 1e-6);
        // the radius is never read below 0.05
        assertEquals(0.05, focus.getFocusRadius().doubleValue(), 1e-6);
    }

    @Test
    public void aTaskNotYetStartedIsReplacedByTheNextOfItsGroup() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final List<String> ran = new CopyOnWriteArrayList<>();
        ThreadUtils.replaceTaskOnWorkerGroup("test", ThreadUtils.PRIORITY.MAX_PRIORITY, worker(() -> {
            started.countDown();
            // The first task holds the worker until released, so the next tasks of group "test"
            // wait in the queue.
            release.await();
            ran.add("running");
        }));
        started.await();
        ThreadUtils.replaceTaskOnWorkerGroup("test", ThreadUtils.PRIORITY.MAX_PRIORITY, worker(() -> ran.add("replaced")));
        // The queued "replaced" task of the same group is swapped for "next", even though "next"
        // has a lower priority.
        ThreadUtils.replaceTaskOnWorkerGroup("test", ThreadUtils.PRIORITY.MIN_PRIORITY, worker(() -> ran.add("next")));
        release.countDown();
        TestImages.await(() -> ran.size() == 2);
        // The short sleep gives any wrongly kept task time to run before the list is checked.
        Thread.sleep(50);
        assertEquals(Arrays.asList("running", "next"), ran);
    }

    private interface Task {
        void run() throws Exception;
    }

    /**
     * run cannot throw checked exceptions, so any failure of the task is rethrown on the worker
     * thread as an AssertionError.
     */
    private static ThreadUtils.WorkerThreadRunnable worker(final Task task) {
        return new ThreadUtils.WorkerThreadRunnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
    }

    private static StateHandler loadInto(StateHandler handler, File jpeg) {
        handler.getStateModel(CropSettings.class);
        handler.getStateModel(FrameSettings.class);
        // Loads the JPEG into an 800 by 800 preview after CropSettings and FrameSettings have been
        // bound to the handler.
        return TestImages.load(handler, jpeg, 800, 800);
    }

    private static <T extends Parcelable> T parcel(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // The position is rewound so that createFromParcel reads from the start of what
        // writeToParcel wrote.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}

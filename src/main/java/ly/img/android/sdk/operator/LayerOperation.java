/*
 * Draws every layer from the layer list settings on top of the bitmap that the source request
 * returns for the asked region. The operator calls the overrides with a generic state model. Each
 * one casts it to LayerListSettings and passes it to a protected method that a subclass can
 * replace. renderLayers records the layers into a Picture sized to the region, then plays that
 * recording onto the source bitmap and returns the bitmap as the result. The result rect is the
 * previous operation's rect, so this operation keeps the image size.
 */
package ly.img.android.sdk.operator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.math.BigDecimal;
import java.util.List;

import ly.img.android.sdk.models.chunk.ChunkModelInterface;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.manager.StateObservable;

public class LayerOperation extends AbstractOperation {

  @Override
  protected BigDecimal computeSampling(Operator operator, StateObservable stateModel) {
    return computeLayerSampling(operator, (LayerListSettings) stateModel);
  }

  @NonNull
  @Override
  protected Enum getType() { return getPriority(); }

  @Nullable
  @Override
  protected ChunkModelInterface.RequestResult doOperation(Operator operator, StateObservable stateModel, ChunkModelInterface.ResultRegion resultRegionInterface) {
    return renderLayers(operator, (LayerListSettings) stateModel, resultRegionInterface);
  }

  @Override
  public boolean isReady(StateObservable stateModel) {
    return isReady((LayerListSettings) stateModel);
  }

  public LayerOperation() {
    super(LayerListSettings.class);
  }

  public boolean isReady(LayerListSettings stateModel) { return true; }

  /**
   * A fixed sampling of 2 is returned for any settings; a subclass may override this.
   */
  protected BigDecimal computeLayerSampling(Operator operator, LayerListSettings layerListSettings) {
    return new BigDecimal(2);
  }

  @Override
  public Rect getResultRect(Operator operator, float sampling) {
    return getRectFromPrevious(operator, sampling);
  }

  @NonNull
  protected Priority getPriority() { return Priority.STICKER; }

  @Override
  protected String getId() {
    // The run-time class name is used, so each subclass gets its own id.
    return this.getClass().getName();
  }

  @Nullable
  protected ChunkModelInterface.RequestResult renderLayers(Operator operator, LayerListSettings layerListSettings, ChunkModelInterface.ResultRegion resultRegionInterface) {
    ChunkModelInterface.RequestResult requestResult = resultRegionInterface.getRequestResult();
    // The bitmap of this answer is the one drawn on and returned, so the layers end up over the
    // source pixels.
    ChunkModelInterface.SourceRequestAnswer requestAnswer = requestSource(operator, resultRegionInterface.generateSourceRequest());
    Rect rect = resultRegionInterface.getRect();
    Bitmap bitmap = requestAnswer.getAsBitmap();

    Picture pictureHandler = new Picture();
    Canvas canvas = pictureHandler.beginRecording(rect.width(), rect.height());

    // Translating by the negative top-left of the region lets layers draw in full-image
    // coordinates but land in the recording's 0,0-based area, and the clip drops what lies
    // outside. For example, region (100,50,300,150) gives a 200x100 recording, and image point
    // (120,60) lands at (20,10).
    canvas.save();
    canvas.translate(-rect.left, -rect.top);
    canvas.clipRect(rect);

    List<LayerListSettings.LayerSettings> list = layerListSettings.getLayerSettingsList();
    int step = 0;
    for(LayerListSettings.LayerSettings layerSetting : list){
      LayerListSettings.Layer layer = layerSetting.getLayer();

      final int size = list.size();
      final int position = step++;
      // Position counts from 0, so the third of five layers reports 2 of 5.
      updateExportProgress(operator, 2, position, size);

      // A null layer is skipped, but it still counts toward progress.
      if (layer != null)
        layer.drawLayerScaledToCanvas(canvas, getResultRect(operator, resultRegionInterface.getSourceSampling()), rect);
    }

    canvas.restore();
    Canvas bitmapCanvas = new Canvas(bitmap);
    canvas.clipRect(new Rect(0, 0, rect.width(), rect.height()));
    // Playback paints the recorded layers straight onto the source bitmap's pixels.
    pictureHandler.draw(bitmapCanvas);

    requestResult.setResult(bitmap);
    return requestResult;
  }

}

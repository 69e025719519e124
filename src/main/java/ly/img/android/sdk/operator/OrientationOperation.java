/*
 * Rotates and mirrors the image with a matrix built from the orientation settings.
 * renderOrientation attaches the matrix to the source request and returns that answer's bitmap.
 * getResultRect maps the previous rect through the same matrix to report the turned size. Both
 * take their matrix from generateMatrix, so the reported rect and the rendered content agree.
 */
package ly.img.android.sdk.operator;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.math.BigDecimal;

import ly.img.android.sdk.models.chunk.ChunkModelInterface;
import ly.img.android.sdk.models.state.OrientationSettings;
import ly.img.android.sdk.models.state.manager.StateObservable;

public class OrientationOperation extends AbstractOperation {

  @Override
  protected BigDecimal computeSampling(Operator operator, StateObservable stateModel) {
    return computeOrientationSampling(operator, (OrientationSettings) stateModel);
  }

  @NonNull
  @Override
  protected Enum getType() {
    return getPriority();
  }

  @Nullable
  @Override
  protected ChunkModelInterface.RequestResult doOperation(Operator operator, StateObservable stateModel, ChunkModelInterface.ResultRegion resultRegionInterface) {
    return renderOrientation(operator, (OrientationSettings) stateModel, resultRegionInterface);
  }

  @Override
  public boolean isReady(StateObservable stateModel) {
    return isReady((OrientationSettings) stateModel);
  }

  public OrientationOperation() {
    super(OrientationSettings.class);
  }

  @Nullable
  protected ChunkModelInterface.RequestResult renderOrientation(Operator operator,
                                            OrientationSettings orientationSettings,
                                            ChunkModelInterface.ResultRegion resultRegion) {
    ChunkModelInterface.RequestResult requestResult = resultRegion.getRequestResult();

    // The previous rect at the source sampling is the frame the matrix turns around.
    RectF rect = new RectF(getRectFromPrevious(operator, resultRegion.getSourceSampling()));
    Matrix matrix = generateMatrix(rect, orientationSettings);

    ChunkModelInterface.Request sourceRequest = resultRegion.generateSourceRequest();
    sourceRequest.setMatrix(matrix);

    ChunkModelInterface.SourceRequestAnswer sourceAnswer = requestSource(operator, sourceRequest);
    requestResult.setResult(sourceAnswer.getAsBitmap());

    return requestResult;
  }

  public boolean isReady(OrientationSettings orientationSettings) {
    return true;
  }

  protected BigDecimal computeOrientationSampling(
      Operator operator, OrientationSettings orientationSettings) {
    // A fixed sampling of 1 is returned; a subclass may override this.
    return BigDecimal.ONE;
  }

  @Override
  public Rect getResultRect(Operator operator, float sourceSampling) {
    // The result rect is the previous rect mapped through the same matrix and rounded, moved to
    // 0,0. For example, a 90° rotation of (0,0,400,300) gives (0,0,300,400).
    OrientationSettings orientationSettings = (OrientationSettings) getStateModel(operator);
    Rect resultRect = new Rect();
    RectF rect = new RectF(getRectFromPrevious(operator, sourceSampling));
    Matrix matrix = generateMatrix(rect, orientationSettings);
    matrix.mapRect(rect);
    rect.round(resultRect);
    resultRect.offsetTo(0, 0);
    return resultRect;
  }

  @NonNull
  protected Priority getPriority() {
    return Priority.ORIENTATION;
  }

  @Override
  protected String getId() {
    // The class literal is used, so subclasses share this id.
    return OrientationOperation.class.getName();
  }

  private static Matrix generateMatrix(RectF inputRect, OrientationSettings orientationSettings) {
    int angle = orientationSettings.getRotation();
    // Xor flipping if is up side down then flip left right
    boolean verticalFlip = orientationSettings.isVerticalFlipped();
    boolean horizontalFlip = (verticalFlip && !orientationSettings.isHorizontalFlipped()) || (!verticalFlip && orientationSettings.isHorizontalFlipped());

    // A vertical flip equals a 180° turn plus a horizontal mirror, which the xor above supplies.
    // Vertical flip alone at rotation 0 gives angle 180, then -180 with a mirror, which is an
    // upside-down mirror. Both flips give angle 180 with no mirror.
    if (verticalFlip) {
      // if vertical flip to 360 -> angle + 180
      angle = (angle + 180) % 360;
    }


    Matrix m = new Matrix();

    // a mirrored image needs the rotation in the opposite direction
    if (horizontalFlip) {
      angle = -angle;
    }

    RectF outputRect = new RectF(inputRect);

    // first rotate
    m.preRotate(-angle, inputRect.centerX(), inputRect.centerY());
    // than flip if needed
    m.postScale(horizontalFlip ? -1 : 1, 1f, inputRect.centerX(), inputRect.centerY());

    m.mapRect(outputRect);
    // The result starts at 0,0, like the rect of every other operation: move it onto the turned rect.
    m.preTranslate(outputRect.left, outputRect.top);

    return m;
  }
}

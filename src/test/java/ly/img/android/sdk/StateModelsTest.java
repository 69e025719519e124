package ly.img.android.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.sdk.models.state.FilterSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StateModelsTest {

    @Test
    public void filterIntensityIsClampedAndFiresItsEvent() {
        StateHandler handler = new StateHandler();
        final List<Integer> events = new ArrayList<>();
        FilterSettings filterSettings = handler.getStateModel(FilterSettings.class);
        filterSettings.addCallback((model, eventNumber) -> events.add(eventNumber));

        filterSettings.setIntensity(1.3f);
        assertEquals(1f, filterSettings.getIntensity(), 0f);
        filterSettings.setIntensity(-0.2f);
        assertEquals(0f, filterSettings.getIntensity(), 0f);
        assertEquals(2, events.size());
        assertEquals(FilterSettings.Event.INTENSITY.ordinal(), (int) events.get(0));
    }
}

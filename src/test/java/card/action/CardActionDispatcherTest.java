package card.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import miuix.appcompat.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.miui.dalmedor.entity.CardInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The card action dispatch a result page relies on: the handler named by the caller is
 * made by class name and receives the page's actions; a name that is no handler turns dispatching
 * off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardActionDispatcherTest {
    private FragmentActivity activity;
    private Fragment page;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        page = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(page, "page").commitNow();
    }

    @After
    public void tearDown() {
        CardActionDispatcher.getInstance().setHandler(null);
    }

    @Test
    public void theNamedHandlerClosesThePageAsDone() {
        CardActionDispatcher.getInstance().setHandler(
                ActionHandlerFactory.createHandler(FinishWithOkHandler.class.getName()));

        CardActionDispatcher.getInstance().dispatchPrimaryAction(page, new CardInfo("SPTC"));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aNameThatIsNoHandlerDispatchesNothing() {
        CardActionHandler handler = ActionHandlerFactory.createHandler("card.action.NoSuchHandler");
        assertNull(handler);
        CardActionDispatcher.getInstance().setHandler(handler);

        CardActionDispatcher.getInstance().dispatchPrimaryAction(page, new CardInfo("SPTC"));

        assertFalse(activity.isFinishing());
    }
}

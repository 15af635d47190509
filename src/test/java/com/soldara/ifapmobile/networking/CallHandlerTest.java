package com.soldara.ifapmobile.networking;

import static org.junit.Assert.assertEquals;
import androidx.lifecycle.LiveData;

import com.soldara.ifapmobile.AppTest;
import com.soldara.ifapmobile.models.GenericResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.IfapBackend;

/** The states a network call's LiveData goes through: 91 loading, then 90 or 92 with the error. */
@RunWith(RobolectricTestRunner.class)
public class CallHandlerTest extends AppTest {
    private static List<GenericResponse<?>> states(LiveData<? extends GenericResponse<?>> call) throws InterruptedException {
        List<GenericResponse<?>> states = new ArrayList<>();
        call.observeForever(states::add);
        waitFor(() -> states.size() >= 2);
        return states;
    }

    @Test
    public void aFailureBeforeAnyAnswerIsError12000() throws Exception {
        List<GenericResponse<?>> states = states(IFAPApi.INSTANCE.login("ana", "segredo"));

        assertEquals(91, states.get(0).getStatus());
        assertEquals(92, states.get(1).getStatus());
        assertEquals(Integer.valueOf(12000), states.get(1).getErrorType());
    }

    @Test
    public void anHttpErrorKeepsItsStatusCode() throws Exception {
        IfapBackend backend = IfapBackend.start("stubs/backend-data.json", IfapBackend.PORT);
        try {
            List<GenericResponse<?>> states = states(IFAPApi.INSTANCE.login("ana", "errada"));

            assertEquals(92, states.get(1).getStatus());
            assertEquals(Integer.valueOf(401), states.get(1).getErrorType());
        } finally {
            backend.stop();
        }
    }
}

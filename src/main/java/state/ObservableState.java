/*
 * Implements WorkManager's Operation by hand, with its state pushed through setState. Every state
 * reaches LiveData observers, and a SUCCESS or FAILURE completes the result future. It starts as
 * IN_PROGRESS.
 */
package state;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.work.Operation;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

public class ObservableState implements Operation {
    private final MutableLiveData<Operation.State> liveData = new MutableLiveData<>();
    private final SettableFuture<Operation.State.SUCCESS> future = SettableFuture.create();

    public ObservableState() {
        setState(Operation.IN_PROGRESS);
    }

    /**
     * Every state goes to liveData. Only the two checked subtypes also reach future, one as itself
     * and one through getThrowable().
     */
    public void setState(Operation.State newState) {
        // postValue hands off to the main thread, so states posted in quick succession may reach
        // observers only as the last one.
        liveData.postValue(newState);
        if (newState instanceof Operation.State.SUCCESS) {
            future.set((Operation.State.SUCCESS) newState);
        }else if(newState instanceof Operation.State.FAILURE){
            Operation.State.FAILURE error = (Operation.State.FAILURE) newState;
            future.setException(error.getThrowable());
        }
    }

    @Override
    public LiveData<Operation.State> getState() {
        return liveData;
    }

    @Override
    public ListenableFuture<Operation.State.SUCCESS> getResult() {
        return future;
    }
}

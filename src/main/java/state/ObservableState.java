package state;

import androidx.lifecycle.r_2;

import i0.m_2;

public class ObservableState implements m_2 {
    private final r_2 liveData = new r_2();
    private final androidx.work.impl.utils.futures.c_2 future = androidx.work.impl.utils.futures.c_2.t();

    public ObservableState() {
        setState(m_2.b);
    }

    /**
     * Every state goes to liveData. Only the two checked subtypes also reach future, one as itself
     * and one through a().
     */
    public void setState(m_2.b_2 newState) {
        liveData.h(newState);
        if (newState instanceof m_2.b_2.c_2) {
            future.p(((m_2.b_2.c_2) newState));
        }else if(newState instanceof m_2.b_2.a_2){
            m_2.b_2.a_2 error = (m_2.b_2.a_2) newState;
            future.q(error.a());
        }
    }
}

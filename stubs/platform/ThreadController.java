// Engine stand-in: a thread's run queue; posted work runs on the ticker's next frames.
package platform;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import rs.core.Ticker;

public class ThreadController implements Ticker.Listener {
    private record Job(long due, Runnable run) {}

    private final Thread owner = Thread.currentThread();
    private final Ticker ticker;
    private final List<Job> jobs = new ArrayList<>();

    public ThreadController(Ticker ticker) {
        this.ticker = ticker;
        ticker.add(this);
    }

    public void post(Runnable r) {
        postDelayed(r, 0);
    }

    public void postDelayed(Runnable r, long ms) {
        jobs.add(new Job(ticker.getTime() + ms, r));
    }

    public void checkThread() {
        if (Thread.currentThread() != owner) throw new IllegalStateException("Called off the main thread");
    }

    @Override
    public void onTick(float dtSeconds) {
        long now = ticker.getTime();
        List<Job> due = new ArrayList<>();
        for (Job j : jobs) if (j.due <= now) due.add(j);
        jobs.removeAll(due);
        due.sort(Comparator.comparingLong(Job::due));
        for (Job j : due) j.run.run();
    }
}

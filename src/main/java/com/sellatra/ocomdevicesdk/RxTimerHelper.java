/*
 * Runs one-shot delays and repeating ticks with RxJava and hands each tick to an IRxTimerNext
 * callback. Each instance keeps one timer handle and one interval handle, and starting a new one
 * disposes the previous one first. The cancel methods dispose them on request. Both kinds observe
 * on a private executor limited to one thread, so one instance's timer and interval callbacks
 * never run at the same time.
 */
package com.sellatra.ocomdevicesdk;

import android.annotation.SuppressLint;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RxTimerHelper {

    /**
     * Handle of the pending one-shot timer. It is set in onSubscribe and disposed on restart, on
     * cancel or on completion.
     */
    private Disposable mTimerDisposable;
    private Disposable mIntervalDisposable;

    public static RxTimerHelper newInstance(){
        return new RxTimerHelper();
    }

    /**
     * Core size 0, maximum 1 and an unbounded queue. A single worker thread is started on demand
     * and ends after 60 seconds idle, and queued ticks run one after another.
     */
    private Scheduler SCHEDULER = Schedulers.from(new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>()));//空闲时线程结束

    @SuppressLint("CheckResult")
    public void timer(long milliseconds, final IRxTimerNext next) {
        // Drops any earlier timer so only the latest delay fires.
        if (mTimerDisposable != null && mTimerDisposable.isDisposed() == false) {
            mTimerDisposable.dispose();
        }
        Observable.timer(milliseconds, TimeUnit.MILLISECONDS)
                .subscribeOn(SCHEDULER)
                .unsubscribeOn(SCHEDULER)
                .observeOn(SCHEDULER)
                .doFinally(() -> SCHEDULER.shutdown())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mTimerDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        if (next != null) {
                            next.doNext(aLong);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        cancelTimer();
                    }

                    @Override
                    public void onComplete() {
                        // Releases the handle after the single emission, so isDisposed then
                        // reports true.
                        cancelTimer();
                    }
                });
    }

    @SuppressLint("CheckResult")
    public void interval(long milliseconds, final IRxTimerNext next) {
        if (mIntervalDisposable != null && mIntervalDisposable.isDisposed() == false) {
            mIntervalDisposable.dispose();
        }
        // Ticks first after one period and then every period, counting 0, 1, 2. The stream has no
        // end of its own, so it runs until cancelInterval or an error.
        Observable.interval(milliseconds, TimeUnit.MILLISECONDS)
                .subscribeOn(SCHEDULER)
                .unsubscribeOn(SCHEDULER)
                .observeOn(SCHEDULER)
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Disposing here as well means the field ends up holding this
                        // subscription, and any earlier one is released.
                        if (mIntervalDisposable != null && mIntervalDisposable.isDisposed() == false) {
                            mIntervalDisposable.dispose();
                        }
                        mIntervalDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        if (next != null) {
                            next.doNext(aLong);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        cancelInterval();
                    }

                    @Override
                    public void onComplete() {
                        cancelInterval();
                    }
                });
    }

    public void cancelInterval() {
        if (mIntervalDisposable != null && mIntervalDisposable.isDisposed() == false) {
            mIntervalDisposable.dispose();
        }
    }

    public void cancelTimer() {
        if (mTimerDisposable != null && mTimerDisposable.isDisposed() == false) {
            mTimerDisposable.dispose();
        }
    }

    /**
     * Stops both tasks. The executor thread then ends on its own after its 60-second idle timeout.
     */
    public void cancelAll() {
        cancelInterval();
        cancelTimer();
    }

    /**
     * 倒计时回调
     */
    public interface IRxTimerNext {
        /**
         * Receives the emitted count: 0 for timer, and 0, 1, 2 in turn for interval.
         */
        void doNext(long number);
    }
}

/*
 * Runs one-shot and repeating delays on RxJava's shared single-thread scheduler and passes each
 * emitted count to a caller-supplied callback. Timers and intervals keep separate
 * CompositeDisposables. Starting a new timer therefore cancels only a pending timer, and starting
 * a new interval cancels only a running interval. Each subscription registers itself in
 * onSubscribe and is cleared on completion, on error or by the cancel methods.
 */
package utils;

import android.annotation.SuppressLint;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * RxJava 定时器
 * <p>
 * 1、提供了long型的接口和定时方式
 * 2、定时器的取消和timer的取消
 * 3、使用单线程调度器
 * 4、出错和完成时取消对应的订阅
 */
public class RxTimerHelper {
    /**
     * Holds at most the current interval subscription, because interval() clears it before
     * subscribing again.
     */
    private CompositeDisposable mIntervalCompositeDisposable = new CompositeDisposable();
    private CompositeDisposable mTimerCompositeDisposable = new CompositeDisposable();

    public static RxTimerHelper newInstance() {
        return new RxTimerHelper();
    }

    /**
     * Static, so all helper instances share one worker thread, and a slow doNext delays every
     * other callback.
     */
    private static Scheduler SCHEDULER = Schedulers.single();

    /**
     * 定时器
     *
     * @param milliseconds 毫秒为单位
     * @param next         计时效果的回调
     */
    @SuppressLint("CheckResult")
    public void timer(long milliseconds, final IRxTimerNext next) {
        // clear() disposes the previous timer but leaves the composite usable for the new one,
        // unlike dispose().
        mTimerCompositeDisposable.clear();
        Observable.timer(milliseconds, TimeUnit.MILLISECONDS)
                .subscribeOn(SCHEDULER)
                .unsubscribeOn(SCHEDULER)
                .observeOn(SCHEDULER)
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mTimerCompositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(Long aLong) {
                        if (next != null) {
                            // A timer emits once with the value 0.
                            next.doNext(aLong);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        cancelTimer();
                    }

                    @Override
                    public void onComplete() {
                        // Runs right after the single emission, so the finished subscription does
                        // not stay in the composite.
                        cancelTimer();
                    }
                });
    }

    /**
     * 多次定时器
     *
     * @param milliseconds 毫秒为单位
     * @param next         每次间隔的回调
     */
    @SuppressLint("CheckResult")
    public void interval(long milliseconds, final IRxTimerNext next) {
        mIntervalCompositeDisposable.clear();
        // The first tick comes after one full period, with counts 0, 1, 2 and so on; a 1000 ms
        // period gives 0 at one second.
        Observable.interval(milliseconds, TimeUnit.MILLISECONDS)
                .subscribeOn(SCHEDULER)
                .unsubscribeOn(SCHEDULER)
                .observeOn(SCHEDULER)
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mIntervalCompositeDisposable.add(d);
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
        mIntervalCompositeDisposable.clear();
    }

    public void cancelTimer() {
        mTimerCompositeDisposable.clear();
    }

    /**
     * Stops both kinds.
     */
    public void cancelAll() {
        cancelInterval();
        cancelTimer();
    }

    public interface IRxTimerNext {
        void doNext(long number);
    }


}

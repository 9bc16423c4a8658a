package com.dalvomex;

import java.util.Map;

/**
 * 通过该类可以同步或者异步调用 DalvoMex Cloud 函数及获取返回值
 * 感谢使用 DalvoMex Cloud Code 服务
 */
public final class MLCloudManager {

    /**
     * 私有化该类构造方法
     */
    private MLCloudManager() {
    }

    /**
     * 异步调用自定义 DalvoMex Cloud 函数
     * @param function  函数名
     * @param parameters    函数调用参数
     * @param callback  异步函数调用完成后回调 {@link com.dalvomex.FunctionCallback}
     * @param <T>       T 类型
     */
    public static <T> void callFunctionInBackground(
            final String function, final Map<String, ?> parameters, final FunctionCallback<T> callback) {
        // Both building and executing the call command happen on cloudDataService, off the calling
        // thread. When and where callback runs is up to the command.
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                CloudCommandCreator.constructCallFunction(function, parameters, callback).execute();
            }
        });
    }
}

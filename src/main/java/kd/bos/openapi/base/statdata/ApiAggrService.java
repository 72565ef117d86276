/*
 * Plain stand-in: the aggregation of API call statistics runs in the platform's statistics
 * service, which is not rebuilt here. start() only marks the job as started, once per process.
 */
package kd.bos.openapi.base.statdata;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ApiAggrService {

    private static final Log LOG = LogFactory.getLog(ApiAggrService.class);

    private static final AtomicBoolean STARTED = new AtomicBoolean();

    /**
     * 启动API调用统计的汇总任务
     */
    public void start() {
        if (STARTED.compareAndSet(false, true)) {
            LOG.info("ApiAggrService started");
        }
    }
}

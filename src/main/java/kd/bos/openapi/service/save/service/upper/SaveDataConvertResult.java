/*
 * Outcome of turning one save request into documents. Success starts true, the start time is fixed
 * by of(), the end time is set later, and errors are kept per document index.
 */
package kd.bos.openapi.service.save.service.upper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.openapi.api.result.ApiSaveRowErrorData;

/**
 * 一次保存中请求数据转换为单据的结果：是否成功、耗时与按单据序号的错误
 */
public class SaveDataConvertResult {

    /**
     * Starts true; only setSuccess changes it, and adding an error to errorInfos does not.
     */
    private boolean success = true;
    private final long startTime;
    /**
     * Stays 0 until setEndTime is called.
     */
    private long endTime;
    /**
     * Keyed by document index; a second error for the same index replaces the first.
     */
    private final Map<Integer, ApiSaveRowErrorData> errorInfos = new HashMap<>();

    private SaveDataConvertResult(long startTime) {
        this.startTime = startTime;
    }

    public static SaveDataConvertResult of(long startTime) {
        return new SaveDataConvertResult(startTime);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * @return 单据序号与转换错误
     */
    public Map<Integer, ApiSaveRowErrorData> getErrorInfos() {
        return errorInfos;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}

/*
 * Pairs a data entity with the time its holder was created; both are fixed at construction.
 */
package kd.bos.openapi.service.save.service.upper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 缓存的初始化数据与其缓存时间
 */
class BlankDataEntityInfo {

    private final DynamicObject dataEntity;
    /**
     * Taken when this holder is built, so it records when the entity was cached, not when the
     * entity itself was made.
     */
    private final Date cacheTime = new Date();

    BlankDataEntityInfo(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    Date getCacheTime() {
        return cacheTime;
    }

    DynamicObject getDataEntity() {
        return dataEntity;
    }
}

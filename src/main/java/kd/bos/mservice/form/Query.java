package kd.bos.mservice.form;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.service.webapi.query.g.FilterVisitor;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 按过滤条件文本查询表单数据（通过orm的queryDataSet）
 */
public class Query {

    /**
     * 查询表单数据
     *
     * @param formId       表单标识
     * @param selectFields 查询字段，逗号分隔
     * @param filter       过滤条件文本，如 billno = 'A' and qty > 1，可为空
     * @param orderBys     排序字段，逗号分隔，可为空
     * @param start        起始行的索引，此前的行不返回
     * @param top          结束行的索引（不含），不大于0时返回到最后一行
     * @return 结果集
     */
    public DataSet query(String formId, String selectFields, String filter, String orderBys, int start, int top) {
        MainEntityType met = MetadataServiceHelper.getDataEntityType(formId);
        QFilter[] qfilters = null;
        if (!StringUtils.isEmpty(filter)) {
            FilterVisitor.mainEntityType.set(met);
            qfilters = new QFilter[] { FilterVisitor.Parse(filter.trim()) };
        }
        return ORM.create().queryDataSet("kd.bos.mservice.form.Query", met.getName(), selectFields, qfilters, orderBys, start,
                top > 0 ? Math.max(top - start, 0) : -1, WithEntityEntryDistinctable.get());
    }
}

/*
 * Makes sure every row of an entry value carries an id and records those ids for the save result.
 * A single row map or a list of row maps is walked. Rows without a positive id get a new global id
 * written into the row itself. The ids, in row order, are stored in the ApiSaveItemData under the
 * entry property's name before the base conversion runs.
 */
package kd.bos.openapi.service.save.service.convert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.servicehelper.DBServiceHelper;

public class EntryPropConverter extends BaseConvert {
    private ApiSaveItemData apiSaveData;

    public EntryPropConverter(IDataEntityProperty type, Object source,ApiSaveItemData apiSaveData) {
        super(type, source);
        this.apiSaveData = apiSaveData;
    }

    @SuppressWarnings("unchecked")
    @Override
    Object Convert() {
        Object value = getSource();
        if (value == null) {
            return super.Convert();
        }
        // A value that is neither a map nor a list still stores an empty list under the property
        // name.
        List<Long> entryIds = new ArrayList<>(4);
        if (value instanceof Map) {
            Map map = (Map)value;
            getEntryIds(map, map,entryIds);
        }
        if (value instanceof List) {
            List list = (List)value;
            // List items that are not maps are skipped and get no id.
            for (Object o : list) {
                if (o instanceof Map) {
                    Map map = (Map)o;
                    getEntryIds((Map<String,Object>)o, map,entryIds);
                }
            }
        }
        apiSaveData.getEntryIds().put(getType().getName(),entryIds);
        return super.Convert();
    }

    /**
     * Both map arguments are the same row, so the id read and the id written go through one map.
     * Example: rows [{id:5},{},{id:0}] yield [5, new, new], and the last two rows are given those
     * new ids.
     */
    private static void getEntryIds(Map<String, Object> o, Map map, List<Long> entryIds) {
        if(!map.containsKey("id")){
            long id = DBServiceHelper.genGlobalLongId();
            entryIds.add(id);
            o.put("id",id);
        }
        else{
            Object sourceId = map.get("id");
            long entryId = DataUtil.l(sourceId);
            if(entryId>0){
                entryIds.add(entryId);
            }
            else{
                long id = DBServiceHelper.genGlobalLongId();
                entryIds.add(id);
                o.put("id",id);
            }
        }
    }
}

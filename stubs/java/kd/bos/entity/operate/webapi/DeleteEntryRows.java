/*
 * Stand-in for the platform's web API deleting entry rows of a stored bill: the request holds the
 * bill's "id" and, under an entry's name, the list of the ids of the rows to delete. The bill is
 * saved without them, as AppendEntryRows saves it.
 */
package kd.bos.entity.operate.webapi;

import java.util.List;
import java.util.Map;

public class DeleteEntryRows extends AppendEntryRows {

    @Override
    protected List<Object> rows(List<Object> stored, List<?> given) {
        stored.removeIf(row -> given.stream().anyMatch(id -> String.valueOf(id).equals(String.valueOf(((Map<?, ?>) row).get("id")))));
        return stored;
    }
}

/*
 * Wraps the exact-match base-data list provider so that every page of rows it returns also gathers
 * failure log entries for those rows. The map passed to the constructor is shared with the caller
 * and is only ever added to. Each getData call looks up failed entries for that page's ids and
 * merges them in, keyed by the row id they concern.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.hr.hbp.formplugin.web.HRExactMatchBasedataListDataProvider;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionFutureLogEntryRepository;

public class PositionFutureListDataProvider extends HRExactMatchBasedataListDataProvider {

	/**
	 * Owned by the caller. Entries from earlier pages stay in it, and a later lookup for the same
	 * id replaces the earlier entry.
	 */
	private Map<Long, DynamicObject> failDataMap;

	public PositionFutureListDataProvider(final Map<Long, DynamicObject> failDataMap) {
		this.failDataMap = failDataMap;
	}

	@Override
	public DynamicObjectCollection getData(final int start, final int limit) {
		DynamicObjectCollection resultColl = super.getData(start, limit);
		this.setData(resultColl);
		return resultColl;
	}

	private void setData(final DynamicObjectCollection dynamicObjectCollection) {
		if (!dynamicObjectCollection.isEmpty()) {
			List<Long> rowIds = new ArrayList<>();
			// Collects the page's id values; an empty page skips the repository query entirely.
			dynamicObjectCollection.forEach(row -> rowIds.add(row.getLong("id")));
			if (!rowIds.isEmpty()) {
				failDataMap.putAll(this.getFailDataMap(rowIds));
			}
		}
	}

	private Map<Long, DynamicObject> getFailDataMap(final List<Long> rowIds) {
		DynamicObject[] dynObjArr = PositionFutureLogEntryRepository.getInstance().queryFailData(rowIds);

		// No failed entries yields an empty map, so the merge adds nothing.
		if (ObjectUtils.isEmpty(dynObjArr)){
			return Maps.newHashMap();
		}

		// Keyed by entryafterversion.id, so the keys line up with the list row ids.
		// Collectors.toMap throws IllegalStateException if two returned entries share the same id.
		return Arrays.stream(dynObjArr).collect(Collectors.toMap(log -> log.getLong("entryafterversion.id"), Function.identity()));
	}

}

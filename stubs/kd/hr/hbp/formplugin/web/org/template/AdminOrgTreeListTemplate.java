/*
 * Stand-in for the HR base platform's AdminOrgTreeListTemplate: a list beside an admin-org tree.
 * initializeTree builds the tree from the structure rows (adminorg under parentorg; the roots are
 * the rows without a parent, or those passing getBizRootTreeFilter) and focuses its root. Node ids
 * are org boids or, in a history tree or one that shows the search date, the ids of the org versions
 * valid on getDateParam(); several roots (or none) hang under a root of id "". A node click keeps
 * buildNodeClickFilter's filter, which setFilter adds to the list, with the orgs the user may view
 * the list's entity in on the getListPermProKey field; a row click focuses the node
 * getCurNodeIdByRowClick names.
 */
package kd.hr.hbp.formplugin.web.org.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

public class AdminOrgTreeListTemplate extends AbstractTreeListPlugin {

    protected OrgTreeModel orgTreeModel;
    private QFilter nodeFilter;

    public AdminOrgTreeListTemplate(OrgTreeModel orgTreeModel) {
        this.orgTreeModel = orgTreeModel;
    }

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        Map<Long, List<Long>> children = new HashMap<>();
        List<Long> roots = new ArrayList<>();
        QFilter rootFilter = getBizRootTreeFilter();
        for (DynamicObject struct : MemoryStore.select(orgTreeModel.getStructEntity(), null, null)) {
            long org = struct.getLong("adminorg.id");
            long parent = struct.getLong("parentorg.id");
            children.computeIfAbsent(parent, k -> new ArrayList<>()).add(org);
            if (rootFilter == null ? parent == 0L : rootFilter.test(struct)) {
                roots.add(org);
            }
        }
        TreeNode root = new TreeNode("", "");
        Date date = HRDateTimeUtils.truncateDate(getDateParam() == null ? new Date() : getDateParam());
        Set<Long> seen = new HashSet<>();
        roots.forEach(org -> addNode(root, org, children, seen, date));
        TreeListModel model = (TreeListModel) getTreeModel();
        model.setRoot(root.getChildren().size() == 1 ? root.getChildren().get(0) : root);
        model.setCurrentNodeId(model.getRoot().getId());
    }

    private void addNode(TreeNode parent, long org, Map<Long, List<Long>> children, Set<Long> seen, Date date) {
        boolean his = orgTreeModel.isHisTree() || isShowDisableAndSearchDate();
        DynamicObject version = his ? versionOf(org, date) : null;
        if ((his && version == null) || !seen.add(org)) {
            return;
        }
        TreeNode node = new TreeNode(parent.getId(), his ? version.getString("id") : String.valueOf(org));
        parent.getChildren().add(node);
        children.getOrDefault(org, Collections.emptyList()).forEach(child -> addNode(node, child, children, seen, date));
    }

    /** The org's version (not current, to be effective or effective) valid on the date; null when none. */
    private DynamicObject versionOf(long boid, Date date) {
        List<DynamicObject> rows = MemoryStore.select(orgTreeModel.getMainEntity(), new QFilter[]{
                new QFilter("boid", "=", boid), new QFilter("iscurrentversion", "=", "0"),
                new QFilter("datastatus", "in", Arrays.asList("0", "1")),
                new QFilter("bsed", "<=", date), new QFilter("bsled", ">=", date)}, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public void nodeClick(String nodeId) {
        super.nodeClick(nodeId);
        nodeFilter = buildNodeClickFilter(new BuildTreeListFilterEvent(getView(), nodeId));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (nodeFilter != null) {
            e.getQFilters().add(nodeFilter);
        }
        if (getListPermProKey() != null) {
            HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "21",
                    getView().getFormShowParameter().getAppId(), ((ListView) getView()).getBillFormId(), "47150e89000000ac", false);
            if (!permOrgs.hasAllOrgPerm()) {
                e.getQFilters().add(new QFilter(getListPermProKey(), "in", permOrgs.getHasPermOrgs()));
            }
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        Long nodeId = getCurNodeIdByRowClick(evt);
        if (nodeId != null) {
            ((TreeListModel) getTreeModel()).setCurrentNodeId(String.valueOf(nodeId));
        }
    }

    /** The list filter for a clicked node; null for none. */
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        return null;
    }

    /** The list field that permissions apply to. */
    protected String getListPermProKey() {
        return null;
    }

    protected boolean isShowDisableAndSearchDate() {
        return false;
    }

    /** The tree's date. */
    protected Date getDateParam() {
        return HRDateTimeUtils.getNowDate();
    }

    protected boolean isCurNowDate() {
        return HRDateTimeUtils.dayEquals(getDateParam(), new Date());
    }

    public boolean isInCludeChild() {
        return false;
    }

    /** The node a row click focuses; null for none. */
    protected Long getCurNodeIdByRowClick(ListRowClickEvent evt) {
        return null;
    }

    /** Narrows the structure rows the tree starts from; null for the rows without a parent. */
    protected QFilter getBizRootTreeFilter() {
        return null;
    }

    /** The focused node's org boid (a version node gives its boid), then, when isInCludeChild, all orgs under it. */
    protected List<Long> getAllOrgBoIdList() {
        Object nodeId = getTreeModel().getCurrentNodeId();
        List<Long> ids = new ArrayList<>();
        if (nodeId == null || nodeId.toString().isEmpty()) {
            return ids;
        }
        DynamicObject org = MemoryStore.load(orgTreeModel.getMainEntity(), nodeId);
        ids.add(org != null && org.getLong("boid") != 0L ? org.getLong("boid") : Long.parseLong(nodeId.toString()));
        if (isInCludeChild()) {
            List<DynamicObject> structs = MemoryStore.select(orgTreeModel.getStructEntity(), null, null);
            for (int i = 0; i < ids.size(); i++) {
                for (DynamicObject struct : structs) {
                    long child = struct.getLong("adminorg.id");
                    if (struct.getLong("parentorg.id") == ids.get(i) && !ids.contains(child)) {
                        ids.add(child);
                    }
                }
            }
        }
        return ids;
    }
}

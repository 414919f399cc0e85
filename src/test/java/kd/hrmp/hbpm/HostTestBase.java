/*
 * Shared set-up for the job tests, which play the host: the in-memory store and the recorded
 * messages start empty, user 1 works in org 100, and a few helpers seed the history model.
 */
package kd.hrmp.hbpm;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.ILogService;
import kd.bos.mq.MessagePublisher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.service.ServiceFactory;

public abstract class HostTestBase {

    protected static final long USER = 1L;
    protected static final long ORG = 100L;

    @BeforeEach
    void resetHost() {
        MemoryStore.clear();
        MessagePublisher.clear();
        ServiceFactory.getService(ILogService.class).getLogs().clear();
        RequestContext.get().setCurrUserId(USER);
        RequestContext.get().setOrgId(ORG);
    }

    protected static Date date(String text) {
        return DynamicProperty.toDate(text);
    }

    protected static DynamicObject add(String entity, Object... nameValues) {
        return MemoryStore.add(entity, nameValues);
    }

    /** The values after the defaults, so that later pairs override earlier ones. */
    private static Object[] with(Object[] defaults, Object[] nameValues) {
        Object[] all = Arrays.copyOf(defaults, defaults.length + nameValues.length);
        System.arraycopy(nameValues, 0, all, defaults.length, nameValues.length);
        return all;
    }

    /** An admin org's business-object row (id = boid), current and effective, and its place under a parent (0: a root). */
    protected static DynamicObject org(long boid, String number, long parentBoid, Object... nameValues) {
        add("haos_adminstruct", "adminorg", boid, "parentorg", parentBoid == 0L ? null : parentBoid);
        return add("haos_adminorg", with(new Object[]{"id", boid, "boid", boid, "number", number, "name", number,
                "iscurrentversion", "1", "datastatus", "1", "enable", "1", "structlongnumber", number}, nameValues));
    }

    /** A version row of an admin org or position: not current, boid as given, valid bsed..bsled. */
    protected static DynamicObject version(String entity, long id, long boid, String bsed, String bsled, Object... nameValues) {
        return add(entity, with(new Object[]{"id", id, "boid", boid, "iscurrentversion", "0", "datastatus", "1",
                "isdeleted", "0", "enable", "1", "bsed", bsed, "bsled", bsled}, nameValues));
    }

    /** A position's business-object row (id = boid): current, effective, enabled, actual, not deleted. */
    protected static DynamicObject position(long boid, String number, Object... nameValues) {
        return add("hbpm_positionhr", with(new Object[]{"id", boid, "boid", boid, "number", number, "name", number,
                "iscurrentversion", "1", "datastatus", "1", "enable", "1", "isstandardpos", "0", "isdeleted", "0"}, nameValues));
    }

    /** A permission grant of user 1 on an entity: all orgs when orgs is empty. */
    protected static void grant(String app, String entity, String permItem, long... orgs) {
        if (orgs.length == 0) {
            add("perm_grant", "user", USER, "app", app, "entity", entity, "permitem", permItem, "allorg", true);
        }
        for (long org : orgs) {
            add("perm_grant", "user", USER, "app", app, "entity", entity, "permitem", permItem, "allorg", false, "org", org);
        }
    }

    /** A list view opened from app homs (whose grants the tree lists' permission filter reads), custom params as name-value pairs. */
    protected static ListView listView(String formId, String billFormId, Object... params) {
        ListView view = new ListView(formId, billFormId);
        view.getFormShowParameter().setAppId("homs");
        for (int i = 0; i < params.length; i += 2) {
            view.getFormShowParameter().setCustomParam((String) params[i], params[i + 1]);
        }
        return view;
    }

    protected static <T extends AbstractFormPlugin> T bind(T plugin, FormView view) {
        plugin.setView(view);
        return plugin;
    }
}

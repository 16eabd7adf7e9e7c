/*
 * Declares a Dagger component that assembles one simulated device from the program's modules plus
 * a test module, so several devices can run side by side in one test. The Application handed in
 * only answers getFilesDir with the given folder, which keeps each device's database apart. Time
 * gives the device a clock read from a field the test changes, and a scheduler that records tasks
 * instead of timing them, so the test decides when scheduled work runs. take and receive carry
 * messages between devices: take empties one device's outgoing table, and receive hands the
 * messages to another device's validation.
 */
package org.melrano.app.grouptr;

import android.app.Application;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import dagger.BindsInstance;
import dagger.Component;
import dagger.Module;
import dagger.Provides;

import org.melrano.app.messaging.MessagingModule;
import org.melrano.core.api.client.ClientHelper;
import org.melrano.core.api.contact.ContactManager;
import org.melrano.core.api.db.DatabaseComponent;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.identity.IdentityManager;
import org.melrano.core.api.lifecycle.LifecycleManager;
import org.melrano.core.api.sync.ClientId;
import org.melrano.core.api.sync.Message;
import org.melrano.core.api.sync.MessageId;
import org.melrano.core.api.system.Clock;
import org.melrano.core.api.system.TaskScheduler;
import org.melrano.core.api.versioning.ClientVersioningManager;
import org.melrano.core.client.ClientModule;
import org.melrano.core.contact.ContactModule;
import org.melrano.core.crypto.CryptoModule;
import org.melrano.core.data.DataModule;
import org.melrano.core.db.DatabaseModule;
import org.melrano.core.event.EventModule;
import org.melrano.core.identity.IdentityModule;
import org.melrano.core.lifecycle.LifecycleModule;
import org.melrano.core.settings.SettingsModule;
import org.melrano.core.validation.ValidationManagerImpl;
import org.melrano.core.validation.ValidationModule;
import org.melrano.core.versioning.VersioningModule;

/**
 * One device: the program's modules over a database in its own folder, with a clock the test
 * sets and a scheduler whose tasks the test runs.
 */
@Singleton
@Component(modules = {EventModule.class, GroupTrDevice.Time.class, LifecycleModule.class,
        DatabaseModule.class, SettingsModule.class, ClientModule.class, ContactModule.class,
        CryptoModule.class, DataModule.class, IdentityModule.class, MessagingModule.class,
        ValidationModule.class, VersioningModule.class, GroupTrModule.class})
interface GroupTrDevice {

    // Tests reach the device's objects through these accessors; as the component is @Singleton,
    // each scoped binding returns the same instance on every call.
    GroupTrManagerImpl groupTr();

    ValidationManagerImpl validation();

    LifecycleManager lifecycle();

    IdentityManager identity();

    ContactManager contacts();

    ClientVersioningManager versions();

    DatabaseComponent db();

    ClientHelper clientHelper();

    EventBus eventBus();

    Time time();

    /** Builds a device over the folder and starts it as the program does. */
    static GroupTrDevice start(File dir, long now) {
        return start(dir, new Time(now));
    }

    /** Builds a device over the folder with the given clock and scheduler, and starts it. */
    static GroupTrDevice start(File dir, Time time) {
        // An anonymous Application overriding only getFilesDir points the device's storage at dir.
        Application app = new Application() {
            @Override
            public File getFilesDir() {
                return dir;
            }
        };
        GroupTrDevice device = DaggerGroupTrDevice.factory().create(app, time);
        // identity() and groupTr() are requested before startServices, so both objects are built
        // before the lifecycle starts its services.
        device.identity();
        device.groupTr();
        device.lifecycle().startServices();
        return device;
    }

    /** Takes the messages this device stored for sending, as sending would. */
    default List<Message> take() throws Exception {
        // The select and the delete run in one transaction, so each call returns only what was
        // queued since the last call and leaves the table empty; rows come out in timestamp order.
        return db().transactionWithResult(false, txn -> {
            List<Message> out = new ArrayList<>();
            PreparedStatement ps = txn.getConnection().prepareStatement("SELECT messageId,"
                    + " groupId, clientId, majorVersion, messageTimestamp, body"
                    + " FROM outgoingMessages ORDER BY messageTimestamp");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Columns are read by position, in the order of the SELECT list.
                out.add(new Message(new MessageId(rs.getBytes(1)), rs.getBytes(2),
                        new ClientId(rs.getString(3)), rs.getInt(4), rs.getLong(5),
                        rs.getBytes(6)));
            }
            txn.getConnection().prepareStatement("DELETE FROM outgoingMessages")
                    .executeUpdate();
            return out;
        });
    }

    /** Hands messages from another device to this one's validation; returns their types. */
    default List<Long> receive(List<Message> messages) throws Exception {
        List<Long> types = new ArrayList<>();
        for (Message m : messages) {
            // The type is the first element of the body decoded as a list; it is read before the
            // message goes to validation, and the types come back in arrival order.
            types.add(clientHelper().toList(m.getBody()).getLong(0));
            validation().messageReceived(m);
        }
        return types;
    }

    @Component.Factory
    interface Factory {
        /**
         * Time is passed as a module instance, so the component uses the test's own object, with
         * its clock and its task list.
         */
        GroupTrDevice create(@BindsInstance Application app, Time time);
    }

    /** The device's clock and scheduler. */
    @Module
    class Time {

        /**
         * Tests change now directly; the clock lambda reads it on every call, so a change takes
         * effect at once.
         */
        long now;
        final List<Runnable> scheduled = new ArrayList<>();

        Time(long now) {
            this.now = now;
        }

        @Provides
        Clock provideClock() {
            return () -> now;
        }

        @Provides
        @Singleton
        TaskScheduler provideTaskScheduler() {
            // Delays, executors and intervals are ignored, and a fixed-delay task is recorded
            // once, so it runs again only if something schedules it again.
            return new TaskScheduler() {
                @Override
                public void schedule(Runnable task, Executor executor, long delay,
                        TimeUnit unit) {
                    scheduled.add(task);
                }

                @Override
                public void scheduleWithFixedDelay(Runnable task, Executor executor,
                        long delay, long interval, TimeUnit unit) {
                    scheduled.add(task);
                }
            };
        }

        @Provides
        Time provideTime() {
            // This lets the component hand out this same Time through time().
            return this;
        }

        /** Runs the tasks scheduled so far, as if their delays had passed. */
        void runScheduled() {
            // Copying the list and clearing it before running means tasks scheduled during these
            // runs wait for the next call.
            List<Runnable> due = new ArrayList<>(scheduled);
            scheduled.clear();
            for (Runnable task : due) task.run();
        }
    }
}

/*
 * Supplies a DeletedContentPurger for dependency injection. The constructor and create only store
 * the module and five providers, and nothing is fetched until get(). get() pulls one value from
 * each provider and hands them, with the module, to the static provideDeletedContentPurger. That
 * method calls the module's own provider method and rejects a null result. The annotations record
 * singleton scope and the DatabaseExecutor qualifier.
 */
package org.melrano.core.db;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.util.concurrent.Executor;

import javax.inject.Provider;

import org.melrano.core.api.db.DatabaseComponent;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.system.Clock;
import org.melrano.core.api.system.TaskScheduler;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("org.melrano.core.api.db.DatabaseExecutor")
@DaggerGenerated
public final class DatabaseExecutorModule_ProvideDeletedContentPurgerFactory implements Factory<DeletedContentPurger> {
  private final DatabaseExecutorModule module;

  /**
   * dbProvider and the four provider fields below are read only inside get(), once per call.
   */
  private final Provider<DatabaseComponent> dbProvider;

  private final Provider<Executor> dbExecutorProvider;

  private final Provider<TaskScheduler> taskSchedulerProvider;

  private final Provider<Clock> clockProvider;

  private final Provider<EventBus> eventBusProvider;

  public DatabaseExecutorModule_ProvideDeletedContentPurgerFactory(DatabaseExecutorModule module,
      Provider<DatabaseComponent> dbProvider, Provider<Executor> dbExecutorProvider,
      Provider<TaskScheduler> taskSchedulerProvider, Provider<Clock> clockProvider,
      Provider<EventBus> eventBusProvider) {
    this.module = module;
    this.dbProvider = dbProvider;
    this.dbExecutorProvider = dbExecutorProvider;
    this.taskSchedulerProvider = taskSchedulerProvider;
    this.clockProvider = clockProvider;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public DeletedContentPurger get() {
    // Arguments are fetched in parameter order: database, executor, scheduler, clock and event
    // bus. Whether repeated calls see the same instances depends on the providers, not on this
    // class.
    return provideDeletedContentPurger(module, dbProvider.get(), dbExecutorProvider.get(), taskSchedulerProvider.get(), clockProvider.get(), eventBusProvider.get());
  }

  /**
   * This is equivalent to calling the constructor. No provider is invoked here, so wiring stays
   * lazy until get().
   */
  public static DatabaseExecutorModule_ProvideDeletedContentPurgerFactory create(
      DatabaseExecutorModule module, Provider<DatabaseComponent> dbProvider,
      Provider<Executor> dbExecutorProvider, Provider<TaskScheduler> taskSchedulerProvider,
      Provider<Clock> clockProvider, Provider<EventBus> eventBusProvider) {
    return new DatabaseExecutorModule_ProvideDeletedContentPurgerFactory(module, dbProvider, dbExecutorProvider, taskSchedulerProvider, clockProvider, eventBusProvider);
  }

  /**
   * Being static, this can be called without a factory instance. checkNotNullFromProvides throws a
   * NullPointerException if the module method returns null, so callers never receive a null
   * purger.
   */
  public static DeletedContentPurger provideDeletedContentPurger(DatabaseExecutorModule instance,
      DatabaseComponent db, Executor dbExecutor, TaskScheduler taskScheduler, Clock clock,
      EventBus eventBus) {
    return Preconditions.checkNotNullFromProvides(instance.provideDeletedContentPurger(db, dbExecutor, taskScheduler, clock, eventBus));
  }
}

/*
 * Holds a reentrant lock and an initially empty list of RunningService instances, both
 * package-private fields.
 */
package com.ixsadex.apollo.supervisor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AbstractRunningService {


  Lock lock = new ReentrantLock();
  List<RunningService> instances = new ArrayList<>();
}

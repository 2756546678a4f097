/*
 * Orders service descriptors so that every service comes after the services it depends on. The
 * constructor indexes the descriptors by id. The public resolve then runs a depth-first walk from
 * each service not yet placed. Four maps and a list hold the walk's state, and they are never
 * cleared, so each instance is meant for a single resolve call.
 */
package com.db.tradingplus.server.system;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DependencyResolver {

	/**
	 * Keyed by id; a later descriptor with the same id replaces an earlier one.
	 */
	Map serviceDescriptorMap;
	Map resolvedMap;
	/**
	 * Ids entered by the walk; a dependency found here but not in resolvedMap is still on the
	 * current path, which signals a cycle.
	 */
	Map resolvingMap;
	/**
	 * Output order, and each service is appended only after all of its dependencies.
	 */
	List resolvedList;
	
	public DependencyResolver(ServiceDescriptor[] serviceDescriptors) {
		serviceDescriptorMap = new HashMap();		
		resolvedMap = new HashMap();
		resolvingMap = new HashMap();
		resolvedList = new ArrayList();
		
		for(int i=0; i<serviceDescriptors.length; i++) {
			ServiceDescriptor serviceDescriptor = serviceDescriptors[i];
			serviceDescriptorMap.put(serviceDescriptor.getId(), serviceDescriptor);
		}		
	}
	
	/**
	 * HashMap iteration order is unspecified, so independent services may come out in any order,
	 * but dependencies always come before the services that need them.
	 */
	public ServiceDescriptor[] resolve() throws Exception {
		for(Iterator iter=serviceDescriptorMap.values().iterator(); iter.hasNext();) {
			ServiceDescriptor serviceDescriptor = (ServiceDescriptor)iter.next();			
			if (resolvedMap.containsKey(serviceDescriptor.getId())) {
				continue;
			}
			resolve(serviceDescriptor);
		}
		return (ServiceDescriptor[])resolvedList.toArray(new ServiceDescriptor[0]);
	}
	
	/**
	 * Marks the service as in progress before recursing, so a path leading back to it is caught as
	 * circular.
	 */
	private void resolve(ServiceDescriptor serviceDescriptor) throws Exception {
		
		resolvingMap.put(serviceDescriptor.getId(), serviceDescriptor);
		String[] dependencies = serviceDescriptor.getDependencies(); 
				
		// no dependencies		
		if (dependencies.length==0) {
			resolved(serviceDescriptor);
			return;
		}
		

		// dependencies resolution
		for(int i=0; i<dependencies.length; i++) {
			String dependency = dependencies[i];
			if (!serviceDescriptorMap.containsKey(dependency)) {
				throw new Exception("Service "+serviceDescriptor.getId()+" has a unknowned dependency on the service "+dependency);
			}				
			if (resolvedMap.containsKey(dependency)) {
				continue;	
			}
			// For A depending on B and B depending on A, resolving A enters B, and B finds A in
			// progress but not resolved, so this throws.
			if (resolvingMap.containsKey(dependency)) {
				throw new Exception("Service "+serviceDescriptor.getId()+" has a circular dependency on the service "+dependency);
			}			
			resolve((ServiceDescriptor)serviceDescriptorMap.get(dependency));					
		}				
		
		resolved(serviceDescriptor);
	}
	
	private void resolved(ServiceDescriptor serviceDescriptor) {
		resolvedMap.put(serviceDescriptor.getId(), serviceDescriptor);
		resolvedList.add(serviceDescriptor);		
	}
	
	
	/**
	 * Here 1 needs 3 and 3 needs 2, so whichever service is visited first, the output is 2, 3, 1.
	 */
	public static void main(String[] args) throws Exception {
		
		ServiceDescriptor serviceDescriptor1 = new ServiceDescriptor();
		serviceDescriptor1.setId("1");
		serviceDescriptor1.setCode("com.1");
		serviceDescriptor1.setDependencies(new String[] {"3"});
		
		ServiceDescriptor serviceDescriptor2 = new ServiceDescriptor();
		serviceDescriptor2.setId("2");
		serviceDescriptor2.setCode("com.2");
		serviceDescriptor2.setDependencies(new String[0]);
		
		ServiceDescriptor serviceDescriptor3 = new ServiceDescriptor();
		serviceDescriptor3.setId("3");
		serviceDescriptor3.setCode("com.3");
		serviceDescriptor3.setDependencies(new String[]{"2"});

		
		ServiceDescriptor[] serviceDescriptors = new ServiceDescriptor[] {serviceDescriptor1, serviceDescriptor2, serviceDescriptor3};
		
		DependencyResolver dependencyResolver = new DependencyResolver(serviceDescriptors);
		serviceDescriptors = dependencyResolver.resolve();
		for(int i=0; i<serviceDescriptors.length; i++) {
			System.out.println(serviceDescriptors[i].getId());
		}
		
	}
		
	
	
}

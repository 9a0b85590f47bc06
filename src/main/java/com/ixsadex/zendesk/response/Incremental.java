package com.ixsadex.zendesk.response;

import com.ixsadex.zendesk.Util;
import com.ixsadex.zendesk.entity.Brand;
import com.ixsadex.zendesk.entity.Group;
import com.ixsadex.zendesk.entity.Organization;
import com.ixsadex.zendesk.entity.Ticket;
import com.ixsadex.zendesk.entity.User;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One page of the incremental tickets export, with the users, organizations, groups and brands
 * the tickets refer to side-loaded. The lists are never null. end_time is where the next export
 * starts.
 */
public class Incremental extends Base {
    @JsonProperty("tickets")
    private List<Ticket> tickets;
    @JsonProperty("users")
    private List<User> users;
    @JsonProperty("organizations")
    private List<Organization> organizations;
    @JsonProperty("groups")
    private List<Group> groups;
    @JsonProperty("brands")
    private List<Brand> brands;
    @JsonProperty("end_time")
    private Integer endTime;

    public List<Ticket> getTickets() {
        return Util.emptyIfNull(tickets);
    }

    public List<User> getUsers() {
        return Util.emptyIfNull(users);
    }

    public List<Organization> getOrganizations() {
        return Util.emptyIfNull(organizations);
    }

    public List<Group> getGroups() {
        return Util.emptyIfNull(groups);
    }

    public List<Brand> getBrands() {
        return Util.emptyIfNull(brands);
    }

    public Integer getEndTime() {
        return endTime;
    }
}

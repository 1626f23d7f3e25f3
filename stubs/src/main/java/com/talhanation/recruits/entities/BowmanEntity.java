// Stand-in for Recruits' BowmanEntity.
package com.talhanation.recruits.entities;

public class BowmanEntity extends AbstractRecruitEntity {
}

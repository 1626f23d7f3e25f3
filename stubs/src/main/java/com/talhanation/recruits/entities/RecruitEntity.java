// Stand-in for Recruits' RecruitEntity, the melee recruit.
package com.talhanation.recruits.entities;

public class RecruitEntity extends AbstractRecruitEntity {
}

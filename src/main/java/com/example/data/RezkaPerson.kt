package com.example.data

import java.io.Serializable

/** A person's page: names, photo, info rows, every title, and the titles by career section. */
data class RezkaPerson(
    val id: String,
    val name: String,
    val nameEn: String,
    val image: String,
    val info: Map<String, String>,
    val items: List<RezkaItem>,
    val careerSections: List<RezkaCareerSection>
) : Serializable
